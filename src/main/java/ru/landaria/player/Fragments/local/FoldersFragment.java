/*
 * A file browser for music folders. It lists only subfolders that hold tracks, followed by the
 * tracks stored directly in the current folder. openFolder is the single place that changes
 * folders: it lists and sorts the subfolders, reloads the folder's tracks from alltracks, updates
 * the title bar and stores the path into the shared state object. Adapter positions below
 * currentFiles.length are folders, and every higher position is a track shifted by that count. A
 * map of per-folder track state, shared with the adapter and the folder filter, saves repeated
 * database counts until it is cleared.
 */
package ru.landaria.player.Fragments.local;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import ru.landaria.player.App;
import ru.landaria.player.Datas.AppSettings.ItemState;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.AbsStateData;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Helpers.popup.FoldersPopupController;
import ru.landaria.player.Helpers.popup.TrackDataSource;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.adapters.FolderAdapter;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.TrackFiles;

public class FoldersFragment extends AbsTracksLocalFragment
        implements View.OnClickListener, TrackDataSource
{
    /**
     * Set once by the static block to "/storage" when that directory exists and can be listed, and
     * to "/mnt" otherwise.
     */
    public static String rootPath;
    /**
     * The folder shown now. openFolder sets it only after the listing is done.
     */
    public File currentDir;

    /**
     * Maps a canonical folder path to its ItemState. The filter fills it lazily and the adapter
     * gets the same instance. Clearing it makes the next listing count tracks again.
     */
    Map folderInfoCache;
    int folderIconAttr;
    int phoneIconAttr;
    boolean adCounter;

    /**
     * The subfolders shown ahead of the tracks. It is replaced, not changed in place, so each new
     * array is pushed to the adapter with setFiles.
     */
    private File[] currentFiles;
    private final FileFilter folderFilter = new MusicFolderFilter(this);

    private TextView titleView;

    static {
        File rootDir = new File("/storage");
        // list() returns null when the directory cannot be read, and that case falls back as well.
        if ((rootDir.exists()) && (rootDir.list() != null))
            rootPath = rootDir.getPath();
        else
            rootPath = "/mnt";
    }

    @Override
    public AbsStateData getState(int position)
    {
        return createFolderState(position);
    }

    public static FoldersFragment newInstance(PhoneStateData state)
    {
        FoldersFragment fragment = new FoldersFragment();

        Bundle params = new Bundle();
        params.putParcelable("extra.state", state);
        fragment.setArguments(params);

        return fragment;
    }

    public void refresh2()
    {
        // The cache is emptied first, so re-listing the current folder recounts each subfolder's
        // tracks.
        clearFolderCache();
        navigateTo(currentDir);
    }

    public File getFile(int pos) {
        return currentFiles[pos];
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Disabling drops the cached counts (the map may not be created yet) and re-lists the
        // current folder. Enabling only redraws.
        if (!enabled) {
            if (folderInfoCache != null) folderInfoCache.clear();
            navigateTo(currentDir);
        } else {
            ((FolderAdapter)listSource).notifyDataSetChanged();
        }
    }

    public void clearFolderCache() {
        folderInfoCache.clear();
    }

    @Override
    public void onClick(View v)
    {
        // A title click climbs one level, but never above the filesystem root or the beginning
        // folder. transformPhone is false, so an unreadable "emulated" parent steps further up and
        // does not fall back into "0".
        if ((currentDir.getParent() != null) && (!currentDir.getAbsolutePath().equals(TrackFiles.getBeginningFolder(false)))) {
            openFolder(currentDir.getParentFile(), false, false);
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        folderIconAttr = ResourceUtils.resolveAttrResId(R.attr.list_folder_icon_small_folder, getActivity());
        phoneIconAttr = ResourceUtils.resolveAttrResId(R.attr.list_folder_icon_small_phone, getActivity());

        if (savedInstanceState == null) {
            String path = ((PhoneStateData)stateData).path;
            File dir;
            // On first creation, a blank or missing saved path falls back to the beginning folder.
            if ((TrackFiles.isBlank(path)) || (!(dir = new File(path)).exists()))
                dir = new File(TrackFiles.getBeginningFolder(true));
            navigateTo(dir);

            // A search carried in the state is put back into the search field and applied at once.
            if (!TrackFiles.isBlank(((PhoneStateData)stateData).search)) {
                startSearchWithText(((PhoneStateData)stateData).search);
                onSearchQuery(((PhoneStateData)stateData).search);
            }
        } else {
            String path = ((PhoneStateData)stateData).path;
            // On recreation, the saved path is used as it is, with no check that it exists.
            if (TrackFiles.isBlank(path)) path = TrackFiles.getBeginningFolder(true);
            navigateTo(new File(path));
        }
        showEmptyState();
    }

    @Override
    public boolean isReady()
    {
        boolean res = true;
        // If the base is not ready, the fragment climbs to the parent folder and still reports
        // ready. It reports not ready only at the top folder.
        if (!super.isReady()) {
            if ((this.currentDir.getParent() != null) && (!this.currentDir.getAbsolutePath().equals(TrackFiles.getBeginningFolder(false))))
                openFolder(this.currentDir.getParentFile(), false, false);
            else
                res = false;
        }
        return res;
    }

    public static ArrayList queryTracksInFolder(File folder, String search)
    {
        SharedPreferences preferences = App.getPreferences();
        // Only tracks whose parent equals the folder's canonical path are returned, so subfolders
        // are not included. The search is a substring match on the file path, and an empty search
        // matches all.
        Cursor cursor = PlaylistDatabase.getInstance().database.query("alltracks", PlaylistDatabase.trackColumns, "parent = ? AND _data LIKE ? ", new String[] { TrackFiles.canonicalPathOf(folder), "%" + search + "%" }, null, null, AbsAlbumArtistFragment.getSortOrder(preferences, ItemList.Folders));
        ArrayList tracks = Audio.fromCursor(cursor, preferences.getBoolean("sortFolder_check", false));
        cursor.close();
        return tracks;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // Folder rows open that folder, except while action mode is active. For example, with 3
        // folders, position 5 is passed to the base class as track index 2.
        if (this.currentFiles.length > position) {
            if (!isActionModeActive())
                navigateTo(this.currentFiles[position]);
        }
        else
            super.onItemClick(parent, view, position - this.currentFiles.length, id);
    }

    public static Comparator getFileComparator(boolean ascending)
    {
        return ascending ? new NameAscendingComparator() : new NameDescendingComparator();
    }

    @Override
    public boolean onItemLongClick(AdapterView adapterview, View view, int i, long l)
    {
        boolean res;
        // Folder rows get the base long-click handling only when adCounter is set. Otherwise they
        // open the dots popup, or do nothing in action mode.
        if (this.isFolderIndex(i)) {
            if (this.adCounter) {
                res = super.onItemLongClick(adapterview, view, i, l);
            } else if (this.isActionModeActive())
                res = false;
            else {
                ((FolderAdapter)this.listSource).onDotsClick(i, view.findViewById(R.id.imageDots));
                res = true;
            }
        } else
            res = super.onItemLongClick(adapterview, view, i - this.currentFiles.length, l);
        return res;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The folder cache is cleared before the adapter is released.
        clearFolderCache();
        ((FolderAdapter)this.listSource).release();
    }

    public static ArrayList queryTracksUnder(File dir)
    {
        SharedPreferences preferences = App.getPreferences();
        String path = TrackFiles.canonicalPathOf(dir);
        // A prefix match on _data under this folder, so tracks in nested subfolders are included too.
        Cursor cursor = PlaylistDatabase.getInstance().database.query("alltracks", PlaylistDatabase.trackColumns, "_data LIKE ? ", new String[]{path + File.separator + "%"}, null, null, AbsAlbumArtistFragment.getSortOrder(preferences, ItemList.Folders));
        ArrayList tracks = Audio.fromCursor(cursor, preferences.getBoolean("sortFolder_check", false));
        cursor.close();
        return tracks;
    }

    @Override
    public ArrayList getTracks(int index)
    {
        // For a folder row, this gives every track in that folder and in all folders below it.
        return queryTracksUnder(this.currentFiles[index]);
    }

    public PhoneStateData createFolderState(int index)
    {
        File curDir = this.currentFiles[index];
        // The state carries the folder's name as the title and its absolute path as the path.
        return new PhoneStateData(ItemList.EntryFolder, null, curDir.getName(), curDir.getAbsolutePath(), null);
    }

    @Override
    protected void setupListViews(View root)
    {
        super.setupListViews(root);

        MainActivity activity = getMainActivity();

        ViewGroup container = (ViewGroup)root;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Both views are inserted at index 0, so the title added next ends up above the divider.
        container.addView(inflater.inflate(R.layout.include_fs_divider, container, false), 0);

        this.titleView = ((TextView)inflater.inflate(R.layout.include_fs_title, container, false));
        container.addView(this.titleView, 0);

        this.allTracks = new ArrayList();
        // The map and the empty array are created before any listing, because the folder filter
        // reads folderInfoCache and the adapter holds these same instances.
        this.folderInfoCache = new HashMap();
        this.currentFiles = new File[0];
        this.listSource = new FolderAdapter(this.allTracks, activity, createDeleteHelper(), this.currentFiles, new FoldersPopupController(this, ((PhoneStateData)this.stateData).list, this), this.folderInfoCache, this.listView);
        this.listView.setAdapter(this.listSource);

        this.titleView.setOnClickListener(this);
    }

    @Override
    protected void setTracks(ArrayList tracks)
    {
        super.setTracks(tracks);
    }

    protected boolean canSelectAll()
    {
        return false;
    }

    @Override
    protected int adjustPosition(int index)
    {
        // Track indices are turned into adapter positions by skipping the folder rows at the top.
        return index + this.currentFiles.length;
    }

    @Override
    protected String getEmptySubtitle()
    {
        return getString(R.string.pull_for_scanning);
    }

    @Override
    protected int getMenuResId()
    {
        return R.menu.action_mode_folders;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void navigateTo(File path)
    {
        // This is a refreshing open in which an unreadable "emulated" folder steps into its "0"
        // child.
        openFolder(path, false, true);
    }

    public void openFolder(File path, boolean withoutRefresh, boolean transformPhone)
    {
        // The filter checks each child and may add entries to folderInfoCache as it runs.
        this.currentFiles = path.listFiles(this.folderFilter);
        if (this.currentFiles == null) {
            // an unreadable "emulated" folder is skipped: step into "0" or back to its parent
            if ("emulated".equals(path.getName())) {
                openFolder(transformPhone ? new File(path, "0") : path.getParentFile(), withoutRefresh, transformPhone);
                return;
            }
            // Any other unreadable folder is shown with no subfolders.
            this.currentFiles = new File[0];
        }

        String pathForTitle = path.getAbsolutePath();
        // The beginning folder gets the phone icon in the title, and every other folder gets the
        // folder icon.
        if (pathForTitle.equals(TrackFiles.getBeginningFolder(false)))
            this.titleView.setCompoundDrawablesWithIntrinsicBounds(this.phoneIconAttr, 0, 0, 0);
        else {
            this.titleView.setCompoundDrawablesWithIntrinsicBounds(this.folderIconAttr, 0, 0, 0);
        }

        if (!withoutRefresh) {
            // The track list is reloaded with an empty search, so it holds every track directly in
            // this folder. withoutRefresh keeps the previous tracks.
            this.allTracks = queryTracksInFolder(path, "");
        }
        this.currentDir = path;

        this.titleView.setText(pathForTitle);
        // Folders are always sorted by name in ascending order, ignoring case, whatever the track
        // sort setting.
        Arrays.sort(this.currentFiles, getFileComparator(true));
        ((FolderAdapter)this.listSource).setFiles(this.currentFiles);
        // When the folder changed, the list goes back to its top rather than keeping its old
        // position (DragSortListView registers its observer again on every setAdapter, so the
        // adapter stays attached).
        if (pathForTitle.equals(((PhoneStateData)this.stateData).path)) {
            // The path is compared with the state before the state is updated below, which is how
            // a change of folder is detected.
            onSearchQuery(getSearchText());
        } else {
            onSearchQuery(getSearchText());
            this.listView.setSelection(0);
        }
        ((PhoneStateData)this.stateData).path = pathForTitle;
    }

    private boolean isFolderIndex(int index)
    {
        return index < this.currentFiles.length;
    }

    // Accepts only directories that contain tracks, caching the per-folder state
    static class MusicFolderFilter
            implements FileFilter
    {
        /**
         * The filter reads and writes this fragment's folderInfoCache and uses its database
         * helper.
         */
        final FoldersFragment fragment;

        MusicFolderFilter(FoldersFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public boolean accept(File file) {
            ItemState itemState;
            boolean res = false;
            if (file.isDirectory()) {
                String path = TrackFiles.canonicalPathOf(file);
                itemState = (ItemState)this.fragment.folderInfoCache.get(path);
                if (itemState == null) {
                    // The track count for the canonical path is fetched only on a cache miss.
                    // Files that are not directories are never counted.
                    itemState = new ItemState(this.fragment.database.getFolderTrackCount(path));
                    this.fragment.folderInfoCache.put(path, itemState);
                }
                // A folder is shown only when the type of its ItemState is positive.
                res = itemState.type > 0;
            }
            return res;
        }
    }

    static final class NameAscendingComparator
            implements Comparator<File>
    {
        @Override
        public int compare(File first, File second)
        {
            return compareNames(first, second);
        }

        public int compareNames(File first, File second)
        {
            // Names are compared without regard to case, so "b" and "B" count as equal.
            return first.getName().compareToIgnoreCase(second.getName());
        }
    }

    static final class NameDescendingComparator
            implements Comparator<File>
    {
        @Override
        public int compare(File first, File second)
        {
            return compareNamesDescending(first, second);
        }

        public int compareNamesDescending(File first, File second)
        {
            // The arguments are swapped to reverse the order of the case-insensitive name compare.
            return second.getName().compareToIgnoreCase(first.getName());
        }
    }
}
