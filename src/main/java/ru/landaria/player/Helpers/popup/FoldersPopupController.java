/*
 * Handles the popup actions for folders in the local folder list: renaming, removing a folder's
 * tracks from the library table, showing folder info, and deleting the folder from disk and
 * database. Menu actions first call ensureFolderSelected with a request code; if it returns true
 * the action runs at once, otherwise onActivityResult later gets the same code and handleAction
 * continues it. Rename and delete run through runInBackground, which reports a Boolean back to the
 * fragment. Confirmation dialogs are told apart by name strings, which findDialog maps back to
 * actions.
 */
package ru.landaria.player.Helpers.popup;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupMenu;

import com.trello.rxlifecycle.android.FragmentEvent;

import java.io.File;
import java.util.concurrent.Callable;

import ru.landaria.player.Datas.NeoFile;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Dialogs.ChooserResult;
import ru.landaria.player.Dialogs.FoldersChooserDialog;
import ru.landaria.player.Dialogs.ItemIndexListener;
import ru.landaria.player.Fragments.BaseFragment;
import ru.landaria.player.Fragments.local.AbsTracksLocalFragment;
import ru.landaria.player.Fragments.local.FoldersFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.R;
import ru.landaria.player.utils.BackgroundRunner;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.utils.TrackFiles;
import rx.functions.Action1;

public class FoldersPopupController extends DialogFragmentHelper implements ActivityResultListener {
    public FoldersPopupController(BaseFragment fragment, ItemList section, TrackDataSource audioList) {
        super(fragment, section, audioList);
    }

    @Override
    public boolean nameExists(final String name) {
        return new File(getFragment().currentDir.getPath(), name).exists();
    }

    @Override
    public void onSelected(final String name) {
        // fileToRename is the inherited path of the folder chosen for renaming; the File is built
        // on the calling thread and only the rename runs in the task.
        final File file = new File(fileToRename);
        runInBackground(new Callable() {
            @Override
            public Object call() {
                return call2();
            }
            public Boolean call2() {
                return FoldersChooserDialog.renameFolder(file, name);
            }
        });
    }

    /**
     * Calls refreshActivity(true) before the task and refreshActivity(false) when it reports, then
     * refresh2 on true or an unknown-error toast on false. bindUntilEvent(DESTROY_VIEW) ends the
     * subscription when the fragment's view is destroyed, so a late result is not delivered to a
     * dead view.
     */
    private void runInBackground(final Callable task) {
        final FoldersFragment fragment = getFragment();
        fragment.refreshActivity(true);
        BackgroundRunner.runInBackgroundBound(task, fragment.bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean result) {
                        FoldersFragment fragment1 = getFragment();
                        fragment1.refreshActivity(false);
                        if (result)
                            fragment1.refresh2();
                        else
                            ToastUtils.showShort(ResourceUtils.getString2(R.string.error_unknown));

                    }
                });
    }

    protected FoldersFragment getFragment() {
        return (FoldersFragment) fragment;
    }


    @Override
    protected boolean handleMenuItem(int menuItemId, final int index) {
        final FoldersFragment fragment = getFragment();
        // Inherited items are tried first. Because the path is looked up before the switch,
        // getFile(index) also runs for ids that end in default.
        if (super.handleMenuItem(menuItemId, index)) {
            return true;
        }

        String absolutePath = fragment.getFile(index).getAbsolutePath();
        switch (menuItemId) {
            // A true return from ensureFolderSelected runs the action now; otherwise the same code
            // (374 hide, 376 info, 375 delete) comes back through onActivityResult.
            case R.id.itemRemoveFromStore:
                if (AbsTracksLocalFragment.ensureFolderSelected(absolutePath, 374, FoldersPopupController.this.fragment, index))
                    confirmHideFolder(index);
                break;
            case R.id.itemEditAlbum:
                if (AbsTracksLocalFragment.ensureFolderSelected(absolutePath, 376, FoldersPopupController.this.fragment, index))
                    showFolderInfo(index);

                break;
            case R.id.itemDeleteFile:
                if (AbsTracksLocalFragment.ensureFolderSelected(absolutePath, 375, FoldersPopupController.this.fragment, index))
                    confirmDeleteFolder(index);
                break;

            default:
                return false;
        }

        return true;
    }

    /**
     * Deletes depth first, children before their directory, so the directory is empty when its own
     * delete runs. Returns false and logs the path as soon as an entry is not writable, listFiles
     * gives null, or a child fails; entries already deleted stay deleted.
     */
    public static boolean deleteFileTree(NeoFile file) {
        boolean deleted;

        if (!file.canWrite2()) {
            AppLog.logInfo("canWrite = false path = " + file.getPath());
            return false;
        }
        if (file.isDirectory()) {
            NeoFile[] children = file.listFiles();
            if (children == null) {
                AppLog.logInfo("childs = NULL path = " + file.getPath());
                return false;
            }
            for (NeoFile child : children) {
                deleted = deleteFileTree(child);
                if (!deleted) {
                    AppLog.logInfo("delete = false path = " + file.getPath());
                    return false;
                }
            }

        }

        deleted = file.delete();
        return deleted;
    }

    /**
     * The database is touched only after the whole tree is gone from disk; a partial delete
     * returns false and leaves every row as it was.
     */
    public static boolean deleteFolder(File path) {
        NeoFile root = NeoFile.fromFile(path);

        boolean isDeletedDirectory = deleteFileTree(root);
        if (!isDeletedDirectory)
            return false;

        // drop the deleted tree's tracks and folders from the library
        String pathCanonical = TrackFiles.canonicalPathOf(path);
        String[] paths=new String[1];
        // The pattern matches entries under the folder only. For example, "/sdcard/Music/A"
        // does not match "/sdcard/Music/AB/x.mp3".
        paths[0]="%"+pathCanonical+"/%";
        // The second pattern catches the folder's own row by suffix: "%/sdcard/Music/A" matches
        // "/sdcard/Music/A" itself.
        String[] folderPaths=new String[]{paths[0], "%"+pathCanonical};
        PlaylistDatabase playlistDatabase = PlaylistDatabase.getInstance();
        // All three updates run in one transaction, which commits at endTransaction because
        // setTransactionSuccessful comes first. fillFolderTable receives the under-folder pattern
        // as a HAVING clause.
        playlistDatabase.database.beginTransactionNonExclusive();
        playlistDatabase.database.delete("alltracks", "_data LIKE ? ", paths);

        playlistDatabase.database.delete("tablefolders", "_data like ? OR _data like ? ", folderPaths);
        playlistDatabase.fillFolderTable(" HAVING " + "_data LIKE ? ", paths);
        playlistDatabase.database.setTransactionSuccessful();
        playlistDatabase.database.endTransaction();
        return true;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        // Returns true for an OK result with one of the three folder codes, even when
        // buildChooserResult gives null and nothing runs.
        boolean onActivityResult = resultCode == Activity.RESULT_OK && isFolderRequest(requestCode);
        if (onActivityResult) {
            final ChooserResult result = FoldersChooserDialog.buildChooserResult(dataIntent, fragment);
            if (result != null) {
                handleAction(result.itemIndex, requestCode);
            }
        }
        return onActivityResult;
    }

    protected boolean isFolderRequest(int requestCode) {
        return requestCode == 375 || requestCode == 376 || requestCode == 374;
    }

    /**
     * After the chooser, 374 hides at once without the confirmation the menu path shows, while 375
     * still asks before deleting. Any other code returns false.
     */
    public boolean handleAction(final int index, int asRequest) {
        if (asRequest == 374) {
            hideStoreFolder(index);
        } else if (asRequest == 376) {
            showFolderInfo(index);
        } else if (asRequest == 375) {
            confirmDeleteFolder(index);
        } else
            return false;

        return true;
    }

    /**
     * If getNoMediaFile returns null, a toast reports failure and nothing is removed. Otherwise
     * only alltracks rows under the canonical folder path are deleted, outside a transaction, and
     * the list is refreshed.
     */
    private void hideStoreFolder(int index) {
        FoldersFragment fragment = getFragment();
        File f = fragment.getFile(index);
        String filepath = TrackFiles.canonicalPathOf(f);

        NeoFile nomedia = NeoFile.fromPath(filepath).getNoMediaFile();
        if (nomedia == null) {
            ToastUtils.showShort(ResourceUtils.getString2(R.string.error) + ": Can not hide this dir");
            return;
        }

        PlaylistDatabase db = PlaylistDatabase.getInstance();
        db.database.delete("alltracks", "_data LIKE ? ", new String[]{"%" + filepath + "/%"});
        fragment.refresh2();

    }

    private void deleteFolderAsync(final File path) {
        runInBackground(new Callable() {
            @Override
            public Object call() {
                return deleteFolder();
            }

            public Boolean deleteFolder() {
                return FoldersPopupController.deleteFolder(path);
            }
        });


    }

    private void confirmHideFolder(final int index) {
        // "hideStoreNoAsk" is the key findDialog switches on, so the two strings must stay the
        // same.
        showSureDialog(index, "hideStoreNoAsk", ResourceUtils.getString2(R.string.hide));
    }

    @Override
    protected ItemIndexListener findDialog(final String name) {
        return new ItemIndexListener() {
            @Override
            public void onConfirm(int index) {
                switch (name) {
                    case "hideStoreNoAsk":
                        hideStoreFolder(index);
                        break;
                    case "deleteFolderNoAsk":
                        deleteFolderAsync(getFragment().getFile(index));
                        break;
                }
            }
        };
    }

    @Override
    protected void inflateMenu(PopupMenu popup, int itemIndex) {
        super.inflateMenu(popup, itemIndex);
        popup.inflate(R.menu.action_local_folder);
    }

    private void confirmDeleteFolder(final int index) {
        showSureDialog(index, "deleteFolderNoAsk", ResourceUtils.getString2(R.string.delete));
    }

    private void showFolderInfo(final int index) {
        File folder = getFragment().getFile(index);
        showEditDialog(5, folder.getName(), folder.getAbsolutePath(), null);
    }
}
