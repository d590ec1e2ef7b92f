package ru.landaria.player.Fragments.local;

import java.io.File;
import java.io.FileFilter;

import ru.landaria.player.Datas.AppSettings.ItemState;
import ru.landaria.player.utils.TrackFiles;

// Accepts only directories that contain tracks, caching the per-folder state
class FoldersFragment$1
        implements FileFilter
{
    final FoldersFragment fragment;

    FoldersFragment$1(FoldersFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * The cache is keyed by canonical path. Folders with no tracks are hidden.
     */
    @Override
    public boolean accept(File file) {
        ItemState itemState;
        boolean res = false;
        if (file.isDirectory()) {
            String path = TrackFiles.canonicalPathOf(file);
            itemState = (ItemState)this.fragment.folderInfoCache.get(path);
            if (itemState == null) {
                // A cache miss costs one database count.
                itemState = new ItemState(this.fragment.database.getFolderTrackCount(path));
                this.fragment.folderInfoCache.put(path, itemState);
            }
            res = itemState.type > 0;
        }
        return res;
    }
}
