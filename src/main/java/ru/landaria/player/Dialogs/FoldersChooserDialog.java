/*
 * A dialog fragment for browsing the device's folders and handing the chosen folder's canonical
 * path, with the caller's request code, to an ItemActionListener. Navigation runs through
 * navigateTo or goUp into listFolder, which lists directories through a filter, sorts them and
 * passes them to showFolder; showFolder sets currentDir and currentFiles, which every click
 * handler reads. The filter hides scan-excluded paths and caches each folder's track count from
 * the alltracks table. In write mode, unwritable folders on secondary volumes lead to a
 * document-tree permission request with code 979, and the granted tree URI is stored in
 * preferences. Long-pressing an entry can rename it (on disk and in alltracks) or delete it on a
 * background thread, and after either the cache is cleared and the folder is listed again.
 */
package ru.landaria.player.Dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.landaria.player.App;
import ru.landaria.player.R;
import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Datas.NeoFile;
import ru.landaria.player.Datas.SafFile;
import ru.landaria.player.Datas.AppSettings.ItemState;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Tasks.MediaScanTask;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.adapters.FolderCoverProcessor;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.StorageUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.utils.TrackFiles;

/**
 * Implements the key listener for the back key, the click listener for the save, create and path
 * views, and the list's item click listener.
 */
public class FoldersChooserDialog extends AbsThemedDialog implements DialogInterface.OnKeyListener, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Null until showFolder runs for the first time; goUp, the save button and both input
     * callbacks resolve paths against it.
     */
    File currentDir;
    /**
     * Holds the entries in the order shown, so adapter positions index it directly; onViewCreated
     * starts it as an empty array so early clicks find no entries.
     */
    File[] currentFiles;
    /**
     * Sorts by name ignoring case, so "alpha" comes before "Beta", which comes before "gamma".
     */
    private final Comparator fileNameComparator = new Comparator<File>() {
        @Override
        public int compare(File file, File file2) {
            return file.getName().compareToIgnoreCase(file2.getName());
        }
    };
    /**
     * Read from the "code" argument and returned unchanged to the listener with the selected path.
     */
    private int requestCode;
    /**
     * Read from the "write" argument; when true, the save button and item clicks first check that
     * the target folder can be written.
     */
    private boolean writeMode;
    /**
     * The folder picked for renaming from the long-press menu; it is saved in the instance state
     * so a rename dialog that is restored later still knows its target.
     */
    public File fileToRename;

    /**
     * The "code", "initFile" and "write" keys are read back in onCreate(Bundle) and
     * onActivityCreated(Bundle).
     */
    public static FoldersChooserDialog newInstance(int requestCode, String fileName, boolean writeMode) {
        FoldersChooserDialog foldersChooserDialog = new FoldersChooserDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("code", requestCode);
        bundle.putString("initFile", fileName);
        bundle.putBoolean("write", writeMode);
        foldersChooserDialog.setArguments(bundle);
        return foldersChooserDialog;
    }

    /**
     * Only request code 979, the tree picker started by createSdCardCallback, is handled: the
     * granted tree is resolved to a volume root and the dialog navigates there.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (resultCode != Activity.RESULT_OK)
            return;

        // There is only one case, so no break is needed; any other request code is ignored.
        switch (requestCode) {
            case 979:
                String path = handleSdCardResult(result);
                if (path != null) {
                    navigateTo(new File(path));
                }
        }
    }

    /**
     * Returns the tree URI string stored by handleSdCardResult for the volume that path belongs
     * to, or null if none was ever stored under that key.
     */
    public static String getSdcardUri(String path) {
        String key = sdcardPrefKey(path);
        AppLog.logInfo("neofile: getSdcardDocumentUri key = " + key);
        return App.getPreferences().getString(key, null);
    }

    /**
     * True only when a URI is stored and DocumentFile reports that the tree can be written; a
     * stored string that fromTreeUri rejects with IllegalArgumentException counts as no
     * permission.
     */
    public static boolean hasSdcardPermission(String path) {
        String uri = getSdcardUri(path);
        boolean result = false;
        if (uri != null) {
            try {
                android.support.v4.provider.DocumentFile documentFile = android.support.v4.provider.DocumentFile.fromTreeUri(App.getInstance(), Uri.parse(uri));
                result = documentFile.canWrite();
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }

    /**
     * Maps a granted tree URI to a file path and accepts it only if NeoFile considers it an SD
     * card path. If that path does not exist on disk, the only remaining guess is a sole secondary
     * volume; with zero or several secondary volumes the result is null.
     */
    private static String getRealPathFromDocumentUri(Uri uri) {
        String path = NeoFile.treeToPath(uri.toString());
        AppLog.logInfo("neofile: getRealPathFromDocumentUri = " + path + " uri = " + uri);
        if (path != null && NeoFile.isSdCardPath(path)) {
            AppLog.logInfo("neofile: getRealPathFromDocumentUri, isRoot " + NeoFile.isSdCardPath(path)
                    + " exists = " + new File(path).exists());
            if (new File(path).exists()) {
                return path;
            }
            Set volumes = StorageUtils.getSecondaryVolumes();
            AppLog.logInfo("neofile: getPossible sd cards marshmallow = " + volumes);
            // the only secondary volume must be the chosen one
            if (volumes.size() == 1) {
                return (String) volumes.iterator().next();
            }
        }
        return null;
    }

    public static ChooserResult buildChooserResult(Intent data, Fragment fragment) {
        // Returns null unless fragment.getArguments() holds a "callback" int and the picked tree
        // maps to a real path.
        if (fragment.getArguments() != null && fragment.getArguments().containsKey("callback")) {
            // The "callback" value is returned with the path so the caller can tell which pending
            // action the grant was for.
            int callBack = fragment.getArguments().getInt("callback");
            String path;
            if ((path = handleSdCardResult(data)) != null) {
                return new ChooserResult(callBack, path);
            }
        } else {
            AppLog.logInfo("neofile: ARGS are empty... :(");
        }
        return null;
    }

    // returns the real path to the sdcard root directory if success, null otherwise
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String handleSdCardResult(Intent data) {
        // The picker can return without data, for example when the user backs out, and that case
        // yields null.
        if (data == null)
            return null;

        Uri treeUri;
        if ((treeUri = data.getData()) != null) {
            // Persist URI in shared preference so that you can use it later.
            App.getInstance().getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // The permission is taken before the path is resolved, so the grant is persisted even
            // when the chosen tree turns out not to map to a usable volume.
            String rootPath = getRealPathFromDocumentUri(treeUri);
            AppLog.logInfo("neofile: after fix slashes = " + rootPath);
            if (rootPath != null) {
                // The key comes from sdcardPrefKey, which getSdcardUri also uses, so a later
                // lookup with the same volume path finds this URI; commit() writes synchronously,
                // so the entry is stored before the path is returned.
                String prefKey = sdcardPrefKey(rootPath);
                AppLog.logInfo("neofile: successfully write sdcard path = " + rootPath + " key = " + prefKey);
                App.getPreferences().edit().putString(prefKey, treeUri.toString()).commit();
                return rootPath;
            } else {
                // wrong sd card name chosen
                ToastUtils.showLongRes(R.string.error_wrong_sdcard_name);
            }
        } else {
            AppLog.logInfo("neofile: onActivityResultSdCard uri is null!");
        }
        return null;
    }

    /**
     * On confirm, launches the document-tree picker from the given fragment with callbackCode, so
     * the result arrives in that fragment's onActivityResult. The "AlertDialogSd" tag is the same
     * one onActivityCreated searches for when it reattaches a listener.
     */
    public static void showSdCardPermissionAlert(final Fragment fragment, final int callbackCode) {
        AlertDialog dlg = AlertDialog.newInstanceWithSubtitle(R.string.alert_permission_sdcard, false);
        dlg.setListener(new ItemIndexListener() {
            @Override
            public void onConfirm(int index) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                }
                fragment.startActivityForResult(intent, callbackCode);
            }
        });
        dlg.setRetainInstance(true);
        dlg.showSafely(fragment.getFragmentManager(), "AlertDialogSd");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped if no folder has been shown yet, since currentDir is set only by showFolder.
        if (currentDir != null)
            outState.putString("currentDir", currentDir.getAbsolutePath());
        // Saved so that a rename dialog restored after recreation still has its target folder in
        // renameCallback.
        if (fileToRename != null)
            outState.putString("fileToRename", fileToRename.getAbsolutePath());
    }

    /**
     * Renames on disk first and touches the database only if that succeeded. Every alltracks row
     * whose _data starts with the old canonical path and a separator gets the old root swapped for the new one in
     * both "parent" and "_data". For example, renaming /storage/sd/Music to "Songs" turns parent
     * /storage/sd/Music/Rock into /storage/sd/Songs/Rock, and _data /storage/sd/Music/Rock/a.mp3
     * into /storage/sd/Songs/Rock/a.mp3.
     */
    public static boolean renameFolder(File fileToRename, String fileName) {
        NeoFile file = NeoFile.fromFile(fileToRename);
        boolean result = file.rename(fileName);
        if (result) {
            // The old path is made canonical so that it matches the prefix form of the stored
            // _data values; the new root is a sibling built from the same parent with the new
            // name.
            String oldRootParent = TrackFiles.canonicalPathOf(fileToRename);
            String newRootParent = TrackFiles.joinPath(TrackFiles.parentPath(oldRootParent), fileName);
            PlaylistDatabase database = PlaylistDatabase.getInstance();
            // The LIKE pattern only narrows the candidates; the exact prefix test happens in the
            // loop below.
            final Cursor cursor = database.database.query("alltracks", new String[]{"_data", "parent"},
                    "_data LIKE ?", new String[]{"%" + oldRootParent + "%"}, null,
                    null, null);
            // All row updates share one transaction; if an exception escapes before
            // setTransactionSuccessful, endTransaction in finally rolls every update back, and the
            // cursor is closed there too.
            database.database.beginTransactionNonExclusive();
            try {
            if (cursor.moveToFirst()) {
                do {
                    String oldDataParent =  cursor.getString(1);
                    String oldDataPath = cursor.getString(0);
                    // Skips rows that only contain the old path somewhere else or extend its last
                    // name, such as /storage/sd/Music2/a.mp3 when renaming /storage/sd/Music.
                    if (!oldDataPath.startsWith(oldRootParent + "/")) {
                        continue;
                    }
                    // Keeps the part of the parent below the renamed root: for the parent
                    // /storage/sd/Music/Rock, the tail "/Rock" is appended to the new root.
                    String newDataParent = newRootParent + oldDataParent.substring(oldRootParent.length(),
                            oldDataParent.length());
                    // Appends whatever follows the old parent in _data, typically "/a.mp3", to the
                    // new parent.
                    String newDataPath = newDataParent + oldDataPath.substring(oldDataParent.length(), oldDataPath.length());

                    AppLog.logInfo("oldPath = " + oldDataPath + ", newPath " + newDataPath + "\n" +
                            "oldParent " + oldDataParent + ", newParent " + newDataParent
                            + " oldRootParent = " + oldRootParent + " newRootParent = " + newRootParent);

                    ContentValues values = new ContentValues();
                    values.put("parent", newDataParent);
                    values.put("_data", newDataPath);
                    // Each row is matched by its old _data value as it was read from the cursor.
                    database.database.update(
                            "alltracks",
                            values,
                            "_data = ?",
                            new String[]{oldDataPath});

                } while (cursor.moveToNext());
            }
                database.database.setTransactionSuccessful();
            } finally {
                database.database.endTransaction();
                cursor.close();
            }
        } else {
            AppLog.logInfo("folder wasn't renamed!!! just false ^( path = " + file.getPath() + " instanceOfDoc = " + (file instanceof SafFile));
        }
        return result;
    }

    /**
     * Builds rootDir/Android/data/<package>/files/buffered_tracks. With createNotExist it also
     * tries to create that path and every app-specific external directory that
     * getExternalFilesDirs reports. The File is returned whether or not it could be created.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public File getBufferedTracksDir(String rootDir, boolean createNotExist) {
        File result = new File(TrackFiles.joinPath(rootDir, "Android/data/" + getActivity().getPackageName() + "/files/buffered_tracks"));
        if (createNotExist) {
            if (!result.exists() && result.mkdirs()) {

            }
            File[] files = getActivity().getExternalFilesDirs(null);
            if (files != null) {
                for (File f : files) {
                    if (f != null) {
                        f.mkdirs();
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both caches are created here and released in onDestroy; the cover cache holds at most
        // 1000 entries.
        folderCache = new HashMap();
        coverCache = new LruCache(1000);
        coverProcessor = new FolderCoverProcessor(getActivity());
        requestCode = getArguments().getInt("code");
        writeMode = getArguments().getBoolean("write");
    }

    /**
     * A back-key press moves up one folder; goUp returns false at the top, so the key is not
     * consumed there. Every other key is passed on to keyListener.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
            return goUp();
        return keyListener.onKey(dialog, keyCode, event);
    }

    /**
     * The listener is called with the chosen path and request code in selectFolder; when it is
     * null, a selection only dismisses the dialog.
     */
    public void setItemActionListener(ItemActionListener listener) {
        this.itemListener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonSaveNewDialog:
                // The canonical form of currentDir is both the path checked for writing and the
                // path handed to the listener.
                String currentPath = TrackFiles.canonicalPathOf(currentDir);
                if (writeMode) {
                    if (NeoFile.fromPath(currentPath).canWrite2()) {

                        // Below Android M, tryAlternateSdCard test-writes into the folder. If that
                        // fails on a secondary volume, it moves the dialog into that volume's
                        // buffered_tracks folder instead of selecting, so the user has to press
                        // save again there.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            if (tryAlternateSdCard(currentDir, currentPath)) {
                                break;
                            }
                        }
                        selectFolder(currentPath);
                    } else {
                        ToastUtils.showShort(getString(R.string.error) + getString(R.string.error_cant_write_folder));
                    }
                } else {
                    selectFolder(currentPath);
                }
                break;
            case R.id.imageCreate:
                // The dialog is shown under the tag "newFolderCallbacs", which onActivityCreated
                // uses to reattach newFolderCallback after recreation.
                NewPlaylistDialog dialog = NewPlaylistDialog.newInstance(4, 0);
                dialog.setInputCallback(newFolderCallback);
                dialog.show(getFragmentManager(), "newFolderCallbacs");
                break;
            case R.id.textFolder:
                // Tapping the path label works like the back key and goes up one level.
                goUp();
                break;
        }
    }

    /**
     * Validates a new name against currentDir and creates the folder through NeoFile. On success
     * it shows the new folder with an empty list, since a freshly created folder has no subfolders
     * to list.
     */
    private final InputCallback newFolderCallback = new InputCallback() {
        @Override
        public boolean nameExists(String name) {
            return new File(currentDir.getPath(), name).exists();
        }

        @Override
        public void onSelected(String text) {
            NeoFile newDir = NeoFile.fromPath(currentDir.getAbsolutePath()).createDirectory(text);
            if (newDir != null && newDir.exists()) {
                showFolder(newDir.getFile(), new File[0]);
            } else {
                ToastUtils.showShortRes(R.string.error_unknown);
            }
        }
    };

    /**
     * folderCache maps a canonical folder path to an ItemState holding its track count.
     * directoryFilter fills it, and it is cleared after every rename or delete so the counts are
     * queried again.
     */
    FolderCoverProcessor coverProcessor;
    uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher pullToRefresh;
    FolderListAdapter folderAdapter;
    Map folderCache;
    LruCache coverCache;
    private TextView pathView;
    private TextView countView;
    private ItemActionListener itemListener;
    /**
     * Fetched lazily by countTracksInFolder on its first call and reused afterwards.
     */
    private SQLiteDatabase database;

    /**
     * On recreation, dialogs restored by the fragment manager come back without their listeners.
     * Each one is found by its tag and rewired to this instance before the saved folder is listed
     * again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("fileToRename")) {
                fileToRename = new File(savedInstanceState.getString("fileToRename"));
            }

            SureDialog dlg;
            dlg = (SureDialog) getFragmentManager().findFragmentByTag("SureDialog");
            // The captured File from the original delete callback is lost, so the folder is looked
            // up in currentFiles by the confirmed index. navigateTo further down refills
            // currentFiles before the user can confirm.
            if (dlg != null && "deleteFolderNoAsk".equals(dlg.getKey())) {
                dlg.setCallback(new ItemIndexListener() {
                    @Override
                    public void onConfirm(int index) {
                        startBackgroundTask(currentFiles[index]);
                    }
                });
            }

            AlertDialog alert = (AlertDialog) getFragmentManager().findFragmentByTag(AlertDialog.class.getSimpleName());
            // "arg_sdcard" is written into the fragment arguments when a permission alert is
            // shown, and arguments survive recreation, so the same path is available here.
            if (alert != null && getArguments().containsKey("arg_sdcard")) {
                alert.setListener(createSdCardCallback(getArguments().getString("arg_sdcard")));
            }
            AlertDialog alertSd = (AlertDialog) getFragmentManager().findFragmentByTag("AlertDialogSd");
            if (alertSd != null && getArguments().containsKey("arg_sdcard")) {
                alertSd.setListener(createSdCardCallback(getArguments().getString("arg_sdcard")));
            }

            NewPlaylistDialog playlistDialog = (NewPlaylistDialog) getFragmentManager().findFragmentByTag("newFolderCallbacs");
            if (playlistDialog != null) {
                playlistDialog.setInputCallback(newFolderCallback);
            }
            NewPlaylistDialog playlistDialog2 = (NewPlaylistDialog) getFragmentManager().findFragmentByTag("editFolderDialog");
            if (playlistDialog2 != null) {
                playlistDialog2.setInputCallback(renameCallback);
            }

            // Keys must match those written in onSaveInstanceState(Bundle). A blank saved dir falls
            // back to "/".
            String currDir = savedInstanceState.getString("currentDir");
            if (TrackFiles.isBlank(currDir)) {
                currDir = "/";
            }
            navigateTo(new File(currDir));
        } else {
            // On a fresh start, the folder from "initFile" is created if it is missing; if it
            // still does not exist afterwards, listing starts from the storage roots at "/".
            String dir = getArguments().getString("initFile");
            if (dir == null) {
                dir = "/";
            }
            File file = new File(dir);
            file.mkdirs();
            if (!file.exists()) {
                file = new File("/");
            }
            navigateTo(file);
        }

        // Registered here, after the first listing, so that back-key presses reach onKey and goUp.
        getDialog().setOnKeyListener(this);
    }

    /**
     * The length check ignores positions that no longer exist in currentFiles. Outside write mode,
     * or when the entry can be written, the click simply navigates into it.
     */
    @Override
    public void onItemClick(AdapterView parent, View convertView, int groupPosition, long id) {
        if (currentFiles.length > groupPosition) {
            File selection = currentFiles[groupPosition];
            if (writeMode && !selection.canWrite()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // contains compares the entry's absolute path with the set of volume roots, so
                    // only a volume root itself triggers the request. Its path is stored first so
                    // the alert's listener can be rebuilt after recreation.
                    if (StorageUtils.getSecondaryVolumes().contains(selection.getAbsolutePath())
                            && !hasSdcardPermission(selection.getAbsolutePath())) {
                        // Stored so that onActivityCreated() can reattach the listener to the alert
                        // after recreation.
                        getArguments().putString("arg_sdcard", TrackFiles.canonicalPathOf(selection));
                        showSdCardPermissionAlert(this, 979);
                    } else {
                        navigateTo(selection);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // check if not permitted...
                    File otherVolume;
                    if ((otherVolume = findSdCardFor(selection, TrackFiles.canonicalPathOf(selection))) != null) {
                        showFirstSdCardAlert(otherVolume.getAbsolutePath());
                    } else {
                        ToastUtils.showShortRes(R.string.cant_write_folder);
                    }
                } else {
                    ToastUtils.showShortRes(R.string.cant_write_folder);
                }
            } else {
                navigateTo(selection);
            }
        }
    }

    /**
     * Renames fileToRename, read once when the name is confirmed, on a pool thread. onPostExecute
     * stops early if the fragment is no longer attached, so it never touches views or resources of
     * a dead fragment.
     */
    final InputCallback renameCallback = new InputCallback() {
        @Override
        public boolean nameExists(String text) {
            return new File(currentDir.getPath(), text).exists();
        }

        @Override
        public void onSelected(final String fileName) {
            pullToRefresh.setRefreshing(true);
            final File file = fileToRename;
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return renameFolder(file, fileName);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (getActivity() == null || !isAdded() || isDetached()) {
                        return;
                    }
                    pullToRefresh.setRefreshing(false);
                    if (result) {
                        // The folder list is cleared because cached paths and track counts under
                        // the renamed folder no longer match.
                        folderCache.clear();
                        navigateTo(currentDir);
                    } else {
                        ToastUtils.showShort(getString(R.string.error_unknown));
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.dialog_directory_chooser;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pathView = (TextView) view.findViewById(R.id.textFolder);
        pathView.setOnClickListener(this);

        ListView contents = (ListView) view.findViewById(R.id.listView);
        countView = (TextView) view.findViewById(R.id.textCount);

        // Starts empty so that click and long-click handlers find no entries before the first
        // listing.
        currentFiles = new File[0];

        view.findViewById(R.id.buttonSaveNewDialog).setOnClickListener(this);
        view.findViewById(R.id.imageCreate).setOnClickListener(this);
        contents.setOnItemClickListener(this);

        folderAdapter = new FolderListAdapter(this, getActivity());
        contents.setAdapter(folderAdapter);
        contents.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View convertView, int groupPosition, long id) {
                // Guards against a position beyond the current list, in which case no menu is
                // shown.
                if (currentFiles.length <= groupPosition) {
                    return false;
                }
                final File selection = currentFiles[groupPosition];
                PopupMenu popup = new PopupMenu(getActivity(), convertView);
                // Rename is offered only for entries that have a parent path.
                if (selection.getParent() != null) {
                    popup.getMenu().add(0, Constants.MENU_RENAME_FOLDER, 0, R.string.edit_folder);
                }
                popup.getMenu().add(0, Constants.MENU_CHOOSE_FOLDER, 0, R.string.choose_folder);
                popup.getMenu().add(0, Constants.MENU_DELETE_FOLDER, 0, R.string.delete_folder);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        if (itemId == Constants.MENU_DELETE_FOLDER) {
                            // The key "deleteFolderNoAsk" and the tag "SureDialog" are what
                            // onActivityCreated looks for to rewire the confirm callback after
                            // recreation.
                            SureDialog sureDialog = SureDialog.newInstance("deleteFolderNoAsk",
                                    getString(R.string.delete_files), groupPosition);
                            sureDialog.setCallback(new ItemIndexListener() {
                                @Override
                                public void onConfirm(int index) {
                                    startBackgroundTask(selection);
                                }
                            });
                            sureDialog.show(getFragmentManager(), "SureDialog");
                        } else if (itemId == Constants.MENU_CHOOSE_FOLDER) {
                            selectFolder(TrackFiles.canonicalPathOf(selection));
                        } else if (itemId == Constants.MENU_RENAME_FOLDER) {
                            // Set before the dialog opens so that renameCallback and
                            // onSaveInstanceState both see the target.
                            fileToRename = selection;
                            NewPlaylistDialog dialog = NewPlaylistDialog.newInstance(6, selection.getName());
                            dialog.setInputCallback(renameCallback);
                            dialog.show(getFragmentManager(), "editFolderDialog");
                        }
                        return true;
                    }
                });
                popup.show();
                return true;
            }
        });

        // The transformer is passed to the attacher's options, and its progress color is then set
        // from AbsMainActivity.currentColor.
        uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer bugFix = new uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer();
        pullToRefresh = new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher(getActivity(),
                new uk.co.senab.actionbarpulltorefresh.library.Options.Builder().headerTransformer(bugFix).headerLayout(R.layout.dialog_header).build(),
                (FrameLayout) view.findViewById(R.id.ptr_container));
        bugFix.setProgressBarColor(AbsMainActivity.currentColor);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases what onCreate created; the caches are emptied here rather than just dropped.
        coverProcessor.recycle();
        coverCache.evictAll();
        folderCache.clear();
    }

    @Override
    protected int getFixedWidth() {
        return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
    }

    @Override
    protected int getFixedHeight() {
        return getResources().getDimensionPixelSize(R.dimen.lyrics_height);
    }

    /**
     * Accepts only readable directories whose paths are not in the exclusion set. As a side effect
     * it records each accepted folder's track count in folderCache. The exclusion set is built
     * once from MediaScanTask.getScanPaths(true, true) when the filter is created.
     */
    private final FileFilter directoryFilter = new FileFilter() {
        private final HashSet excludedFolders = new HashSet(Arrays.asList(MediaScanTask.getScanPaths(true, true)));

        @Override
        public boolean accept(File file) {
            if (!file.isDirectory()) {
                return false;
            }

            String path = TrackFiles.canonicalPathOf(file);
            String origPath = file.getPath();
            // When the canonical path and the given path are the same, that one path decides. When
            // they differ, for example through a symbolic link, the folder is hidden only if both
            // forms are excluded.
            if (path.equals(origPath)) {
                if (isExcluded(path)) {
                    return false;
                }
            } else if (isExcluded(path) && isExcluded(origPath)) {
                return false;
            }

            // A folder already in the cache is accepted without another readability check or
            // database count, so listing the same folder again is cheaper.
            if (folderCache.get(path) != null) {
                return true;
            }

            // Unreadable directories are hidden, and no cache entry is made for them.
            if (file.canRead()) {
                int trackCount = countTracksInFolder(path);
                ItemState data = new ItemState(trackCount);
                folderCache.put(path, data);
                return true;
            }
            return false;
        }

        private boolean isExcluded(String path) {
            return excludedFolders.contains(path);
        }
    };

    /**
     * Launches the document-tree picker from this fragment with request code 979, so the result
     * arrives in onActivityResult above. On Lollipop and later, read and persistable permission
     * flags are requested.
     */
    ItemIndexListener createSdCardCallback(final String selectedPath) {
        return new ItemIndexListener() {
            @Override
            public void onConfirm(int index) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                }
                startActivityForResult(intent, 979);
            }
        };
    }

    /**
     * The key depends only on the last name in the path, so two paths that end in the same name
     * share one stored URI.
     */
    private static String sdcardPrefKey(String filePath) {
        return "permission_sd_card_uri__" + TrackFiles.fileNameOf(filePath);
    }

    /**
     * Counts alltracks rows whose _data contains folderPath followed by a separator. The database handle is
     * fetched on first use and then reused.
     */
    private int countTracksInFolder(String folderPath) {
        if (database == null)
            database = PlaylistDatabase.getInstance().database;

        // The trailing "/%" requires something after the folder name, so a folder such as /music
        // does not count files under /music2.
        Cursor cursor = database.rawQuery(
                "SELECT count(_data) FROM alltracks WHERE _data LIKE ? LIMIT 1", new String[]{"%" + folderPath + "/%"}
        );
        int result = 0;
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Passes false for the navigated-up flag, so a folder that cannot be listed gives an error
     * toast instead of a jump to the storage roots.
     */
    private void navigateTo(final File requestedDir) {
        listFolder(requestedDir, false);
    }

    /**
     * "/" is special-cased: instead of the filesystem root, the storage paths from StorageUtils
     * are shown. listFiles returns null when the folder cannot be listed. When going up, that case
     * falls back to the storage roots; this ends after one step, because the recursive call passes
     * false.
     */
    private void listFolder(File requestedDir, boolean nagivatedUp) {
        File[] dirs;
        if ("/".equals(requestedDir.getAbsolutePath())) {
            dirs = StorageUtils.getStoragePaths();
        } else {
            dirs = requestedDir.listFiles(directoryFilter);
        }
        if (dirs == null) {
            if (!nagivatedUp) {
                ToastUtils.showShort(getString(R.string.error) + getString(R.string.error_dir_doesnt_exist));
            } else {
                listFolder(new File("/"), false);
            }
            return;
        }
        // Sorted in place before showFolder stores the same array as currentFiles, so adapter
        // positions follow this order.
        Arrays.sort(dirs, fileNameComparator);
        showFolder(requestedDir, dirs);
    }

    /**
     * Updates currentDir and currentFiles together, so positions and paths used by the click
     * handlers always refer to the same listing. At the root the path label gets the phone icon
     * and the adapter switches to full paths.
     */
    private void showFolder(final File requestedDir, final File[] dirs) {
        countView.setText(getString(R.string.folder) + ": " + requestedDir.getName());
        currentDir = requestedDir;

        String path = TrackFiles.canonicalPathOf(requestedDir);
        pathView.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.resolveAttrResId(
                "/".equals(path) ? R.attr.list_folder_icon_small_phone : R.attr.list_folder_icon_small_folder, getActivity()), 0, 0, 0);
        pathView.setText(path);
        currentFiles = dirs;
        folderAdapter.setShowFullPath("/".equals(requestedDir.getAbsolutePath()));
    }

    /**
     * Returns false when no folder is shown or the folder has no parent, leaving the back key to
     * the dialog itself.
     */
    private boolean goUp() {
        if (currentDir == null || currentDir.getParent() == null) {
            return false;
        }
        listFolder(currentDir.getParentFile(), true);
        return true;
    }

    /**
     * Performs a real write test: a temp file is created in the folder, one byte is written, and
     * the file is deleted in finally whatever the outcome. Only a successful open and write
     * returns true, and a failing close is ignored.
     */
    private boolean isWritable(File file) {
        File testFile = new File(file, "ru.landaria.player.temp.file.need.delete");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(testFile);
            fos.write(80);
            return true;
        } catch (IOException e) {
            AppLog.logError(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignore) {
                }
            }
            testFile.delete();
        }
        return false;
    }

    /**
     * Returns true when the folder was replaced by the app's buffered_tracks folder on a secondary
     * volume and an alert was shown, which tells the caller not to select the original path.
     */
    private boolean tryAlternateSdCard(File currDir, String path) {
        File secondarySd;
        if ((secondarySd = findSdCardFor(currDir, path)) != null) {
            // alert about using other sdcard
            navigateTo(getBufferedTracksDir(secondarySd.getAbsolutePath(), true));
            // show alert that this folder will be used
            AlertDialog.newInstanceWithSubtitle(R.string.alert_sdcard_second, false).show(getFragmentManager(), AlertDialog.class.getSimpleName() + "_second");
            return true;
        }
        return false;
    }

    /**
     * Runs only when the folder fails the write test. It returns the first secondary volume whose
     * path is a prefix of path, unless currDir is already that volume's buffered_tracks folder;
     * that exception stops the redirect from repeating once the user is inside it.
     */
    private File findSdCardFor(File currDir, String path) {
        HashSet<String> secVolumes = StorageUtils.getSecondaryVolumes();
        if (secVolumes != null) {
            // first of all check that's currDir writable
            if (!isWritable(currDir)) {
                for (String secVolume : secVolumes) {
                    if (path.startsWith(secVolume) || path.equals(secVolume)) {
                        File cacheDir = getBufferedTracksDir(secVolume, false);
                        if (!currDir.getPath().equals(cacheDir.getPath()))
                            return new File(secVolume);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The path is stored in the arguments after the alert is shown, under the same "arg_sdcard"
     * key that onActivityCreated reads.
     */
    private void showFirstSdCardAlert(String selectedPath) {
        AlertDialog alert = AlertDialog.newInstanceWithSubtitle(R.string.alert_sdcard_first, true);
        alert.setListener(createSdCardCallback(selectedPath));
        alert.show(getFragmentManager(), AlertDialog.class.getSimpleName());
        // Same "arg_sdcard" entry that onActivityCreated() checks when it reattaches the listener.
        getArguments().putString("arg_sdcard", selectedPath);
    }

    /**
     * dismissAllowingStateLoss lets the dialog close even if the fragment's state has already been
     * saved, where dismiss would throw.
     */
    private void selectFolder(String path) {
        if (itemListener != null) {
            itemListener.onItemAction(path, requestCode);
        }
        FoldersChooserDialog.this.dismissAllowingStateLoss();
    }

    /**
     * Raises the static WorkerThread.running flag for as long as the deletion runs and shows the
     * refresh indicator. The result reports only whether the top folder itself was deleted.
     */
    void startBackgroundTask(final File dir) {
        WorkerThread.running = true;

        pullToRefresh.setRefreshing(true);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return deleteRecursively(dir);
            }

            // Children are deleted first, because File.delete fails on a directory that still has
            // entries. The results for the children are ignored, and any child left behind makes
            // the final delete fail.
            private boolean deleteRecursively(File file) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteRecursively(child);
                    }
                }
                return file.delete();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The flag is cleared before the attachment check, so it is reset even when the
                // fragment is already gone.
                WorkerThread.running = false;
                if (getActivity() == null || !isAdded() || isDetached()) {
                    return;
                }
                pullToRefresh.setRefreshing(false);
                if (result) {
                    folderCache.clear();
                    navigateTo(currentDir);
                } else {
                    ToastUtils.showShort(getString(R.string.error_unknown));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
