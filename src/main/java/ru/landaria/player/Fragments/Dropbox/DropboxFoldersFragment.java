/*
 * Browses a Dropbox folder tree cached in the dropbox_folders table, showing sub-folders above the
 * tracks in a single list. openFolder reads the children of a path: type 1 rows become
 * DropboxFolderData entries and all other rows become AudioDropBox tracks. The two lists are
 * stored in folders and allTracks, and updateAdapter then builds or refreshes the
 * DropboxListAdapter. Because folders take the first list positions, click, long-click and
 * adjustPosition shift indices by folders.size() before the track-list base class sees them. An
 * uncached path goes to cancelLoading instead. The static loadFolder repeats the same query to
 * fill a wearable DataMap.
 */
package ru.landaria.player.Fragments.Dropbox;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioDropBox;
import ru.landaria.player.Datas.DropboxFolderData;
import ru.landaria.player.Datas.states.DropboxStateData;
import ru.landaria.player.Dialogs.ToDropBoxPlaylistDialog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.popup.DropboxContextMenuHelper;
import ru.landaria.player.Helpers.popup.TrackPopupController;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.TaskListener;
import ru.landaria.player.adapters.DropboxListAdapter;
import ru.landaria.player.utils.ObjectUtils;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.TrackFiles;

public class DropboxFoldersFragment extends AbsBoxTracksFragment implements View.OnClickListener {
    private TextView titleView;
    /**
     * Path shown in the title view, with "/" as the root; it is set only by setCurrentFolder.
     */
    String currentPath;

    /**
     * Sub-folders of the current path, in query order. Their count is the offset between list
     * positions and track indices.
     */
    private ArrayList folders;


    /**
     * One worker thread with an unbounded queue, so submitted tasks run one at a time in order;
     * cancelLoading drops any that have not started.
     */
    private ThreadPoolExecutor executor;


    /**
     * The last path that was opened or requested through cancelLoading.
     */
    private String lastPath;


    /**
     * The state is stored under "extra.state"; its title is read in onActivityCreated as the
     * starting folder path.
     */
    public static  DropboxFoldersFragment newInstance(DropboxStateData dataInterface){
        Bundle args = new Bundle();
        args.putParcelable("extra.state", dataInterface);
        DropboxFoldersFragment fragment = new DropboxFoldersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public TrackPopupController createActionHelper() {
        return new DropboxContextMenuHelper(this, this, true, stateData);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so it already exists when onActivityCreated calls openFolder, which
        // may reach cancelLoading.
        executor = new ThreadPoolExecutor(1,1,0,
                TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>());
    }


    /**
     * Tracks are assigned directly by openFolder, so results delivered here are ignored.
     */
    @Override
    protected void setTracks(ArrayList result) {

    }

    /**
     * Returns only the folder's tracks; sub-folders reach the caller only through dataMap. An
     * uncached dir returns an empty list and leaves dataMap untouched.
     */
    public static ArrayList loadFolder(String dir,com.google.android.gms.wearable.DataMap dataMap){
        PlayerDatabase db = PlayerDatabase.getInstance();
        ArrayList<Audio> en;
        if(db.isDropboxFolderCached(dir)) {

            en = new ArrayList<>();
            // Rows are ordered by _data, so entries sort by full path. Later reads use column
            // indices in this projection order, for example 3 for type and 8 for bitrate.
            Cursor cursor = db.database.query("dropbox_folders", new String[]{"_data", "title", "artist", "type", "image_url", "album", "composer", "duration", "bitrate"}, "parent = ? ", new String[]{dir}, null, null, "_data");
            ArrayList<DropboxFolderData> folders = new ArrayList<>();
            if (cursor.moveToFirst())
                do {
                    int type = cursor.getInt(3);
                    // Type 1 rows are sub-folders, the rest are tracks
                    if (type == 1) {
                        String s1 = cursor.getString(0);
                        int count = db.countDropboxFolderFiles(s1);
                        DropboxFolderData folder = new DropboxFolderData();
                        folder.path = s1;
                        folder.title = TrackFiles.fileNameOf(s1);
                        folder.count = count;
                        folders.add(folder);
                    } else {
                        String imageUrl = cursor.getString(4);
                        String album = cursor.getString(5);
                        String artist = cursor.getString(2);
                        String title = cursor.getString(1);
                        String path = cursor.getString(0);
                        String composer = cursor.getString(6);
                        int bitrate = cursor.getInt(8);
                        int duration = cursor.getInt(7);
                        // A null image URL or album becomes "" before the AudioDropBox is built,
                        // while artist, title and composer may stay null.
                        imageUrl = imageUrl == null ? "" : imageUrl;
                        album = album == null ? "" : album;
                        AudioDropBox d = new AudioDropBox(artist, title, imageUrl, album);
                        d.setDropboxPath(path);
                        d.setComposer(composer);
                        d.setDuration(duration);
                        d.setBitrate(bitrate);
                        en.add(d);
                    }
                }while (cursor.moveToNext());
            cursor.close();
            fillWearableData(dataMap,en,folders);
        }else en = new ArrayList<>();
        return en;
    }

    @Override
    public void onClick(View v) {
        // Clicking the title moves up one level. Nothing happens at the root or when parentPath
        // returns null.
        if(!"/".equals(currentPath)) {
            String parent = TrackFiles.parentPath(currentPath);
            if(parent!=null)
                openFolder(parent);
        }
    }

    @Override
    public boolean isReady() {
        // If the base class does not handle the call, a non-root folder handles it by moving to
        // its parent and returning true; at the root false is returned.
        if(super.isReady())return true;
        if("/".equals(currentPath))return false;
        String parent = TrackFiles.parentPath(currentPath);
        // parent may be null here; openFolder then falls back to the root.
        openFolder(parent);
        return true;
    }

    @Override
    public void setEnabled(boolean b) {
        // The argument is ignored; the current folder is re-read from the cache.
        openFolder(currentPath);
    }

    @Override
    public void onRefreshStarted(View view) {
        cancelLoading(currentPath);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The starting folder is the state's title, and a null title opens the root.
        String curPath = ((DropboxStateData)stateData).title;
        openFolder(curPath);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Folder rows come first. For example, with 3 folders, position 1 opens folders.get(1),
        // and position 5 is passed to the base class as track index 2.
        if(isFolderPosition(position)){
            // Folder clicks are ignored while action mode is active.
            if(isActionModeActive())return;
            DropboxFolderData folder = (DropboxFolderData)folders.get(position);
            String path = folder.path;
            openFolder(path);
        }else {
            super.onItemClick(parent, v, position - folders.size(), id);
        }
    }

    /**
     * Needs titleView, which is created in setupListViews. The root gets the phone icon and every
     * other path gets the folder icon.
     */
    private void setCurrentFolder(String path){
        currentPath = path;
        if(path.equals("/"))
            titleView.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.resolveAttrResId(R.attr.list_folder_icon_small_phone,getActivity()),0,0,0);
        else
            titleView.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.resolveAttrResId(R.attr.list_folder_icon_small_folder,getActivity()),0,0,0);
        titleView.setText(path);
    }

    @Override
    protected boolean onSelectedAction(int code,boolean[] positions) {

        switch (code){
            case R.id.itemDownload:
                // The selection mask is applied to the adapter's track items, so the selected
                // tracks go through the same download path as download-all.
                downloadTracks(filterByMask(positions,((DropboxListAdapter)listSource).items));
                break;
            case R.id.itemToPlaylist:
                ArrayList<Audio> tracks = filterByMask(positions,((DropboxListAdapter)listSource).items);
                ToDropBoxPlaylistDialog.newInstance(tracks).show(getFragmentManager(), "ToDropBoxPlaylistDialog");
                break;
            default:
                return super.onSelectedAction(code,positions);
        }
        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Folders cannot be long-clicked, so action mode only ever selects tracks; track positions
        // are shifted the same way as in onItemClick.
        return !isFolderPosition(position)&&super.onItemLongClick(parent, view, position - folders.size(), id);
    }

    /**
     * Both views are inserted at index 0, so the title ends up on top, the divider sits below it,
     * and any existing header content follows.
     */
    @Override
    protected void setupListViews(View header){
        super.setupListViews(header);
        ViewGroup vg = (ViewGroup) header;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.include_fs_divider,vg,false);
        vg.addView(view,0);
        view = inflater.inflate(R.layout.include_fs_title,vg,false);
        titleView = (TextView)view;
        vg.addView(view,0);
        view.setOnClickListener(this);
    }

    private void openFolder(String path){
        if(path == null)path = "/";
        PlayerDatabase db = PlayerDatabase.getInstance();
        // Only cached folders are shown. Otherwise the current path and the list stay unchanged,
        // and cancelLoading records the requested path.
        if(db.isDropboxFolderCached(path)) {
            setCurrentFolder(path);
            lastPath = path;
            Cursor cursor = db.database.query("dropbox_folders", new String[]{"_data", "title", "artist", "type", "image_url", "album", "composer", "duration", "bitrate"}, "parent = ? ", new String[]{path}, null, null, "_data");
            ArrayList<Audio> en = new ArrayList<>();
            ArrayList<DropboxFolderData> folders = new ArrayList<>();
            if (cursor.moveToFirst())
                do {
                    int type = cursor.getInt(3);
                    if (type == 1) {
                        String s1 = cursor.getString(0);
                        int count = db.countDropboxFolderFiles(s1);
                        DropboxFolderData folder = new DropboxFolderData();
                        folder.path = s1;
                        folder.title = TrackFiles.fileNameOf(s1);
                        folder.count = count;
                        folders.add(folder);
                    } else {
                        String imageUrl = cursor.getString(4);
                        String album = cursor.getString(5);
                        String artist = cursor.getString(2);
                        String title = cursor.getString(1);
                        String path1 = cursor.getString(0);
                        String composer = cursor.getString(6);
                        int bitrate = cursor.getInt(8);
                        int duration = cursor.getInt(7);
                        imageUrl = imageUrl == null ? "" : imageUrl;
                        album = album == null ? "" : album;
                        AudioDropBox d = new AudioDropBox(artist, title, imageUrl, album);
                        d.setDropboxPath(path1);
                        d.setComposer(composer);
                        d.setDuration(duration);
                        d.setBitrate(bitrate);
                        en.add(d);
                    }
                }while (cursor.moveToNext());
            cursor.close();
            // Both fields are replaced before updateAdapter, which hands folders to the adapter
            // and filters allTracks by the search text.
            this.folders = folders;
            this.allTracks = en;
            updateAdapter(false);
        }else {
            cancelLoading(path);
        }
    }

    /**
     * Builds parallel title and subtitle arrays with tracks first. For example, 2 tracks and 1
     * folder holding 4 files give titles [t1, t2, folder] and subtitles [a1, a2, "<tracks label>:
     * 4"].
     */
    private  static void fillWearableData(com.google.android.gms.wearable.DataMap dataMap,ArrayList<Audio> l,ArrayList<DropboxFolderData> folders){

        // Tracks come first, then the folders
        String[] titles = new String[l.size()+folders.size()];
        String[] artistes = new String[l.size()+folders.size()];
        for (int j = 0;j<l.size();j++) {
            Audio audio = l.get(j);
            titles[j] = audio.getTitle();
            artistes[j] = audio.getArtist();
        }
        String fTitle = App.getInstance().getResources().getString(R.string.tracks)+": ";

        for(int j = l.size();j<l.size()+folders.size();j++){
            DropboxFolderData folder = folders.get(j-l.size());
            titles[j] = folder.title;
            // Folders with no files get an empty subtitle.
            artistes[j] = folder.count>0?fTitle+folder.count:"";
        }
        dataMap.putStringArray("titles", titles);
        dataMap.putStringArray("artistes", artistes);
        // ids holds one zero entry per folder only, not per track.
        dataMap.putLongArray("ids", new long[folders.size()]);
    }

    /**
     * The first call creates the adapter, highlights the playing track and may start playback from
     * the list. Later calls hand the new folders to the adapter, release the old source only when
     * asked, and re-apply the search filter.
     */
    private void updateAdapter(boolean release) {
        if(listSource==null) {
            MainActivity main = getMainActivity();
            listSource = new DropboxListAdapter(MainActivity.filterBySearch(allTracks,getSearchText()),main,createActionHelper(),null,listView,folders);
            listView.setAdapter(listSource);
            selectPlayingTrack();
            playFromList(((DropboxListAdapter)listSource).items);
        }else {
            if(release)releaseSource(listSource);
            ((DropboxListAdapter) listSource).folders = folders;
            // The adapter is detached while the search filter is re-applied and then set again, so
            // the list view rebinds from the start.
            listView.setAdapter(null);
            onSearchQuery(getSearchText());
            listView.setAdapter(listSource);
        }
    }

    /**
     * Switches to the refreshing state and records the path. Queued executor tasks are dropped,
     * but a task that is already running is not interrupted.
     */
    private void cancelLoading(String path){
        refreshActivity(true);
        lastPath = path;
        executor.getQueue().clear();
    }


    private boolean isFolderPosition(int position) {
        // Positions below the folder count are folder rows; with no folders, every position is a
        // track.
        return folders.size() > position;
    }

    /**
     * Runs only when the playing service has an empty playlist, and restores the last session from
     * preferences. The stored index is used if its title and artist still match; otherwise the
     * first matching track is used, or index 0 from the start when nothing matches.
     */
    private void playFromList(ArrayList list){
        if(PlayingService.playlist.size()==0) {
            MainActivity main = getMainActivity();
            SharedPreferences preferences = App.getPreferences();
            int ind = preferences.getInt("index_track", 0);
            String bName = preferences.getString("last_title", "uk");
            String bA = preferences.getString("last_artist", "uk");
            int playingStart = 0;
            // For example, with index_track 3 in a 10-item list, a match at 3 resumes there at the
            // saved time. If only item 7 matches, playback resumes at 7; if nothing matches, it
            // starts at 0 with playingStart 0.
            if (list.size() > ind) {
                Audio d = (Audio) list.get(ind);
                if (ObjectUtils.equalsNullSafe(bA, d.getArtist()) && ObjectUtils.equalsNullSafe(bName, d.getTitle()))
                    playingStart = preferences.getInt("Landaria.CurTime", 0);
                else {
                    ind = 0;
                    for (int i = 0; i < list.size(); i++) {
                        d = (Audio) list.get(i);
                        if (ObjectUtils.equalsNullSafe(bA, d.getArtist()) && ObjectUtils.equalsNullSafe(bName, d.getTitle())) {
                            ind = i;
                            playingStart = preferences.getInt("Landaria.CurTime", 0);
                            break;
                        }
                    }
                }
            } else {
                ind = 0;
                for (int i = 0; i < list.size(); i++) {
                    Audio d = (Audio) list.get(i);
                    if (ObjectUtils.equalsNullSafe(bA, d.getArtist()) && ObjectUtils.equalsNullSafe(bName, d.getTitle())) {
                        ind = i;
                        playingStart = preferences.getInt("Landaria.CurTime", 0);
                        break;
                    }
                }
            }
            main.setPlayingList(list, ind, true, stateData, true, false, playingStart);
        }
    }

    @Override
    protected String getEmptySubtitle() {
        return getString(R.string.check_and_pull);
    }

    @Override
    protected int getMenuResId() {
        return R.menu.action_mode_dropbox_folder;
    }

    protected boolean supportsSort() {
        return false;
    }

    @Override
    protected int adjustPosition(int pos) {
        return pos+folders.size();
    }


    /**
     * Reopens the current folder after a result of true unless shouldReload returns true; a null
     * or false result is ignored.
     */
    private final TaskListener loadCallback = new TaskListener() {
        @Override
        public void onResult(Object result) {
            Boolean b = (Boolean)result;
            if(b!=null)
                if(b&&!shouldReload())openFolder(currentPath);
        }

        @Override
        public void onMessage(String m) {

        }
    };

}
