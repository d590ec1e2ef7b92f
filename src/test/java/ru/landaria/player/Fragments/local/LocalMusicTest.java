package ru.landaria.player.Fragments.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.landaria.player.App;
import ru.landaria.player.ContextMenus;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Dialogs.NewPlaylistDialog;
import ru.landaria.player.Dialogs.ToPlaylistDialog;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Fragments.AbsListFragment;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.MediaScanTask;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.adapters.ArrayListAdapter;

@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {

    private static File folder;

    private static MainActivity scanAndStart() throws Exception {
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Music/Band");
        folder.mkdirs();
        int n = 0;
        for (String title : new String[]{"One", "Two", "Three"})
            writeWav(new File(folder, title + ".wav"), title, "Album", ++n);
        App.getPreferences().edit().putString("scanfolder", folder.getParent())
                .putBoolean("playlist_imported", true).commit();
        new MediaScanTask(true, false).doWork();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void writeWav(File file, String title, String album, int n) throws Exception {
        AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[44100 * 4 * 12]), format,
                44100 * 12), AudioFileFormat.Type.WAVE, file);
        MainActivity.writeTags(file.getPath(), title, "Band", album, album.equals("Live") ? "Live" : "Rock", "", 1999, n);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static int open(MainActivity activity, int menuId) {
        activity.menuFragment.openMenuItem(menuId, true);
        idle();
        return ((AbsListFragment) activity.getCurrentFragment()).listSource.getDataCount();
    }

    /** Opens the row's menu by its dots, as a tap does. */
    private static ListView menu(MainActivity activity, int row) {
        ListView list = (ListView) activity.getCurrentFragment().getView().findViewById(android.R.id.list);
        list.getAdapter().getView(row, null, list).findViewById(R.id.imageDots).performClick();
        idle();
        return ContextMenus.shown(activity);
    }

    /** Opens the row's menu and picks the item. */
    private static void pick(MainActivity activity, int row, int itemId) {
        menu(activity, row);
        ContextMenus.pick(activity, itemId);
        idle();
    }

    private static String titles(ArrayList tracks) {
        StringBuilder text = new StringBuilder();
        for (Object track : tracks)
            text.append(((Audio) track).getTitle()).append(' ');
        return text.toString().trim();
    }

    @Test
    public void sideMenuListsShowTheScannedTracksAndATapPlaysFromIt() throws Exception {
        MainActivity activity = scanAndStart();

        assertEquals(1, open(activity, R.id.menuAlbums));
        WorkerThread.running = true;   // a pull while a worker runs is refused, not a crash
        ((AbsListFragment) activity.getCurrentFragment()).onRefreshStarted(null);
        assertEquals(1, open(activity, R.id.menuArtists));
        assertEquals(3, open(activity, R.id.menuFolders));   // the one folder opens on its tracks
        ((AbsListFragment) activity.getCurrentFragment()).onRefreshStarted(null);
        WorkerThread.running = false;
        assertEquals(3, open(activity, R.id.menuAllSongs));

        ListView rows = (ListView) activity.getCurrentFragment().getView().findViewById(android.R.id.list);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        idle();
        assertEquals(3, PlayingService.playlist.size());
        assertEquals(1, PlayingService.currentIndex);

        // no service runs (as after the sleep timer): the one the tap starts plays the track
        Intent start = shadowOf(activity).getNextStartedService();
        while (!"ru.landaria.player.action.Instantly.Play".equals(start.getAction()))
            start = shadowOf(activity).getNextStartedService();
        ServiceController<PlayingService> service = Robolectric.buildService(PlayingService.class, start)
                .create().startCommand(0, 1);
        for (int i = 0; i < 500 && PlayingService.bassPlayer.getDuration() != 12; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(12, PlayingService.bassPlayer.getDuration());
        assertEquals(1, PlayingService.currentIndex);
        service.destroy();
    }

    @Test
    public void newPlaylistRefusesATakenNameAndTheNewOneTakesTheTracks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        PlaylistDatabase.getInstance().addPlaylist("Taken");
        ArrayList<Audio> tracks = new ArrayList<>();
        tracks.add(new Audio("Band", "One", "/music/one.mp3", "Album"));
        tracks.add(new Audio("Band", "Two", "/music/two.mp3", "Album"));
        FragmentManager fm = activity.getSupportFragmentManager();
        ToPlaylistDialog toPlaylist = ToPlaylistDialog.newInstance(tracks);
        toPlaylist.show(fm, "ToPlaylistDialog");
        idle();
        toPlaylist.getView().findViewById(R.id.buttonCreateNew).performClick();
        idle();
        NewPlaylistDialog dialog = (NewPlaylistDialog) fm.findFragmentByTag("NewPlaylistDialog");
        EditText name = (EditText) dialog.getView().findViewById(R.id.editNewPlaylist);

        name.setText("Taken");
        dialog.onClick(null);
        assertEquals(activity.getString(R.string.already_exist),
                ((TextView) dialog.getView().findViewById(R.id.textDialogWrongName)).getText().toString());
        name.setText("Road");
        dialog.onClick(null);
        idle();

        assertEquals(2, PlaylistDatabase.getInstance().getPlaylistTracks("Road").size());
    }

    @Test
    public void playlistMenuRenamesAndDeletesAPlaylist() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        PlaylistDatabase db = onlyPlaylist("Drive", new ArrayList());
        activity.menuFragment.openMenuItem(R.id.menuPlaylists, true);
        idle();
        FragmentManager fm = activity.getSupportFragmentManager();

        pick(activity, 1, R.id.itemEditAlbum);   // row 0 is "recently added"
        NewPlaylistDialog edit = (NewPlaylistDialog) fm.findFragmentByTag("editDialog");
        ((EditText) edit.getView().findViewById(R.id.editNewPlaylist)).setText("Trip");
        edit.onClick(null);
        idle();
        assertArrayEquals(new String[]{"Trip"}, db.getPlaylistNames());

        pick(activity, 1, R.id.itemDeleteList);
        fm.findFragmentByTag("SureDialog").getView().findViewById(R.id.buttonSure).performClick();
        idle();
        assertEquals(0, db.getPlaylistNames().length);
    }

    @Test
    public void aPlaylistsTracksMoveByDragAndOneIsRemovedFromIt() throws Exception {
        MainActivity activity = scanAndStart();
        PlaylistDatabase db = onlyPlaylist("Mix", PlaylistDatabase.getAllTracks());
        assertEquals("One Three Two", titles(db.getPlaylistTracks("Mix")));
        activity.menuFragment.openMenuItem(R.id.menuPlaylists, true);
        idle();
        ((PlaylistFragment) activity.getCurrentFragment()).onItemClick(null, null, 1, 1);
        idle();
        TracksLocalFragment tracks = (TracksLocalFragment) activity.getCurrentFragment();

        tracks.onOptionsItemSelected(new RoboMenuItem(R.id.itemEnableDrag));
        tracks.drop(0, 2);   // what the drag list calls when the row is let go
        idle();
        assertEquals("Three Two One", titles(db.getPlaylistTracks("Mix")));
        pick(activity, 0, R.id.itemDeleteTrack);
        assertEquals("Two One", titles(db.getPlaylistTracks("Mix")));
        assertEquals(2, tracks.listSource.getDataCount());
    }

    @Test
    public void aPlaylistKeptFromVersion6StillLetsATrackAddedAfterTheUpgradeBeRemoved() {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "v6/playlist.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        PlaylistDatabase.getInstance().onCreate(old);   // version 6 had today's playlist columns
        PlaylistDatabase.getInstance().insertPlaylist("Old", old);
        ContentValues row = new ContentValues();
        row.put("_data", "/music/one.mp3");
        row.put("title", "One");
        old.insert("[Old]", null, row);
        old.setVersion(6);
        old.close();
        PlaylistDatabase db = ReflectionHelpers.callConstructor(PlaylistDatabase.class, ClassParameter.from(Context.class,
                new ContextWrapper(App.getInstance()) {
                    @Override
                    public File getDatabasePath(String name) {
                        return file;
                    }
                }));   // opening upgrades it to version 7
        ArrayList<Audio> tracks = new ArrayList<>();
        tracks.add(new Audio("Band", "Two", "/music/two.mp3", "Album"));
        db.replaceTracks(tracks, "Old", false);

        db.removeTrack((Audio) db.getPlaylistTracks("Old").get(1), "Old");
        assertEquals("One", titles(db.getPlaylistTracks("Old")));
        db.close();
    }

    @Test
    public void trackMenuPlaysNextAndLaterAndTheArtistMenuPlaysAll() throws Exception {
        MainActivity activity = scanAndStart();
        open(activity, R.id.menuAllSongs);
        ((TracksLocalFragment) activity.getCurrentFragment()).onItemClick(null, null, 0, 0);
        idle();
        assertEquals("One Three Two", titles(PlayingService.playlist));

        pick(activity, 2, R.id.itemPlayNext);
        pick(activity, 0, R.id.itemPlayLater);
        assertEquals("One Two Three Two One", titles(PlayingService.playlist));

        open(activity, R.id.menuArtists);
        pick(activity, 0, R.id.itemPlayAll);
        assertEquals("One Three Two", titles(PlayingService.playlist));
        assertEquals(0, PlayingService.currentIndex);
    }

    @Test
    public void trackMenuAddsToAPlaylistSharesSetsARingtoneAndDeletesTheFile() throws Exception {
        MainActivity activity = scanAndStart();
        PlaylistDatabase db = onlyPlaylist("Fav", new ArrayList());
        open(activity, R.id.menuAllSongs);
        FragmentManager fm = activity.getSupportFragmentManager();
        File one = new File(folder, "One.wav");   // row 0

        pick(activity, 0, R.id.itemToPlaylist);
        ((ListView) fm.findFragmentByTag("ToPlaylistDialog").getView().findViewById(R.id.listDialogFromPlay))
                .performItemClick(null, 0, 0);
        idle();
        assertEquals("One", titles(db.getPlaylistTracks("Fav")));

        pick(activity, 0, R.id.itemShare);
        fm.findFragmentByTag("ShareDialog").getView().findViewById(R.id.linearAudio).performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(one), shared.getParcelableExtra(Intent.EXTRA_STREAM));

        ContentResolver resolver = activity.getContentResolver();   // One's MediaStore row
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Media.DISPLAY_NAME, "One.wav");
        row.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
        Uri media = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        row.put(MediaStore.Audio.Media.DATA, one.getPath());
        resolver.update(media, row, null, null);
        pick(activity, 0, R.id.itemSetAsRingtone);
        assertEquals(media, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        pick(activity, 0, R.id.itemDeleteFile);
        fm.findFragmentByTag("SureDialog").getView().findViewById(R.id.buttonSure).performClick();
        idle();
        assertFalse(one.exists());
        assertEquals(2, PlaylistDatabase.getAllTracks().size());
        assertEquals(0, db.getPlaylistTracks("Fav").size());
    }

    @Test
    public void anAllSongsTrackMenuHoldsEachActionOnceAndEachRuns() throws Exception {
        MainActivity activity = scanAndStart();
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");   // no MediaStore row: the ringtone shows its error
        open(activity, R.id.menuAllSongs);
        ListView menu = menu(activity, 0);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            ids.add(((MenuItem) ((ArrayListAdapter) menu.getAdapter()).getItemAt(i)).getItemId());

        assertEquals(ids.size(), new HashSet<>(ids).size());
        for (int id : ids) {
            pick(activity, 0, id);
            if (id == R.id.itemSetAsRingtone)
                assertEquals("Error: Mutation of _data is not allowed", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aDeletedFileLeavesEachPlaylistThatHeldItAndNoOtherRowGoes() throws Exception {
        MainActivity activity = scanAndStart();
        ArrayList all = PlaylistDatabase.getAllTracks();   // One Three Two, alltracks ids 1-3
        ArrayList evening = new ArrayList(all.subList(1, 3));
        evening.addAll(evening);
        evening.add(all.get(0));   // Evening's rows 1-4 hold Three and Two, row 5 One
        PlaylistDatabase db = onlyPlaylist("Evening", evening);
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");   // takes the worker's delete
        App.getPreferences().edit().putBoolean("deleteFileNoAsk", true).commit();
        open(activity, R.id.menuAllSongs);
        TracksLocalFragment tracks = (TracksLocalFragment) activity.getCurrentFragment();

        pick(activity, 0, R.id.itemDeleteFile);   // One, from its menu
        assertEquals("Three Two Three Two", titles(db.getPlaylistTracks("Evening")));
        ListView list = (ListView) tracks.getView().findViewById(android.R.id.list);
        tracks.onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);   // Two, selected
        tracks.onActionItemClicked(tracks.actionMode, new RoboMenuItem(R.id.itemDeleteFile));
        do {   // the selection goes on a background thread
            Thread.sleep(50);
            idle();
        } while (WorkerThread.running);

        assertEquals("Three Three", titles(db.getPlaylistTracks("Evening")));
        assertEquals(1, tracks.listSource.getDataCount());
    }

    /** Opens the side menu's playlists and the row of this name. */
    private static TracksLocalFragment openPlaylist(MainActivity activity, String name) {
        activity.menuFragment.openMenuItem(R.id.menuPlaylists, true);
        idle();
        PlaylistFragment playlists = (PlaylistFragment) activity.getCurrentFragment();
        int row = 0;
        while (!name.equals(playlists.getItemAt(row).title))
            row++;
        playlists.onItemClick(null, null, row, row);
        idle();
        return (TracksLocalFragment) activity.getCurrentFragment();
    }

    @Test
    public void m3uAndPlsFilesOfAScannedFolderOpenAsListsAndATapPlaysFromIt() throws Exception {
        MainActivity activity = scanAndStart();
        Files.write(new File(folder, "Mix.m3u").toPath(), "#EXTM3U\n#EXTINF:12,Band - Two\nTwo.wav\nOne.wav\n".getBytes());
        Files.write(new File(folder, "Road.pls").toPath(),
                ("[playlist]\nFile1=" + folder + "/Three.wav\nFile2=One.wav\nNumberOfEntries=2\n").getBytes());
        new MediaScanTask(true, false).doWork();

        openPlaylist(activity, "Mix.m3u").onItemClick(null, null, 0, 0);
        idle();
        assertEquals("Two One", titles(PlayingService.playlist));
        openPlaylist(activity, "Road.pls").onItemClick(null, null, 1, 1);
        idle();
        assertEquals("Three One", titles(PlayingService.playlist));
        assertEquals(1, PlayingService.currentIndex);
        PlaylistDatabase.getInstance().resetTracks();   // the files' rows go (the database outlives each test)
    }

    /** MediaStore's playlists: one, "Phone", holding the tracks named in members. */
    public static class MediaStoreProvider extends ContentProvider {
        static String[] members;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{"_id"});
            if (uri.equals(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI))
                cursor.addRow(new Object[]{7, "Phone"});
            else if (uri.equals(MediaStore.Audio.Playlists.Members.getContentUri("external", 7)))
                for (String title : members)
                    cursor.addRow(new Object[]{new File(folder, title + ".wav").getPath(), "Band", "Album", title, 2116844, 12000});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {   // as the platform's media store
            if (values.containsKey(MediaStore.MediaColumns.DATA))
                throw new IllegalArgumentException("Mutation of _data is not allowed");
            return null;
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void mediaStorePlaylistsComeInOnTheFirstScanAndAgainFromThePlaylistsMenu() throws Exception {
        MainActivity activity = scanAndStart();
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        MediaStoreProvider.members = new String[]{"One", "Two"};
        App.getPreferences().edit().putBoolean("playlist_imported", false).commit();
        new MediaScanTask(true, false).doWork();
        assertEquals("One Two", titles(PlaylistDatabase.getInstance().getPlaylistTracks("Phone")));

        MediaStoreProvider.members = new String[]{"Three"};
        activity.menuFragment.openMenuItem(R.id.menuPlaylists, true);
        idle();
        activity.getCurrentFragment().onOptionsItemSelected(new RoboMenuItem(R.id.itemImportPlaylists));
        do {   // the import runs on a background thread
            Thread.sleep(100);
            idle();
        } while (WorkerThread.running);
        assertEquals("Three", titles(PlaylistDatabase.getInstance().getPlaylistTracks("Phone")));
    }

    private static String firstAlbum(MainActivity activity) {
        AlbumFragment albums = (AlbumFragment) activity.getCurrentFragment();
        View row = albums.listSource.getView(0, null, (ViewGroup) albums.getView());
        return ((TextView) row.findViewById(R.id.textTitle)).getText().toString();
    }

    @Test
    public void genresRecentlyAddedSubFoldersAndAlbumsAsListAndAsGridOpen() throws Exception {
        File live = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Music/Band/Live");
        live.mkdirs();
        writeWav(new File(live, "Four.wav"), "Four", "Live", 4);
        MainActivity activity = scanAndStart();

        assertEquals(2, open(activity, R.id.menuGenres));
        assertEquals(4, openPlaylist(activity, activity.getString(R.string.recently_added)).listSource.getDataCount());
        assertEquals(4, open(activity, R.id.menuFolders));   // Live, then the three tracks
        pick(activity, 1, R.id.itemPlayLater);   // the first track's dots: its own menu, not Live's
        assertEquals("One", ((Audio) PlayingService.playlist.get(PlayingService.playlist.size() - 1)).getTitle());
        ((FoldersFragment) activity.getCurrentFragment()).onItemClick(null, null, 0, 0);
        assertEquals(1, ((FoldersFragment) activity.getCurrentFragment()).listSource.getDataCount());

        assertEquals(2, open(activity, R.id.menuAlbums));   // the flat theme shows a list
        assertEquals(AlbumListAdapter.class, ((AlbumFragment) activity.getCurrentFragment()).listSource.getClass());
        assertEquals("Album", firstAlbum(activity));
        App.getInstance().applyTheme(null, R.style.ThemeBase, App.getPreferences(), null);   // "Classic": a grid
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, open(activity, R.id.menuAlbums));
        assertEquals(AlbumGridAdapter.class, ((AlbumFragment) activity.getCurrentFragment()).listSource.getClass());
        assertEquals("Album", firstAlbum(activity));

        writeWav(new File(live, "Five.wav"), "Five", "Live", 5);   // a guest's track on Live
        MainActivity.writeTags(new File(live, "Five.wav").getPath(), "Five", "Guest", "Live", "Live", "", 1999, 5);
        new MediaScanTask(true, false).doWork();
        assertEquals(2, open(activity, R.id.menuArtists));
        ((ArtistFragment) activity.getCurrentFragment()).onItemClick(null, null, 0, 0);   // Band: both albums
        idle();
        assertEquals(2, ((AlbumFragment) activity.getCurrentFragment()).listSource.getDataCount());
    }

    /** Leaves this one playlist, holding the tracks (the database outlives each test). */
    private static PlaylistDatabase onlyPlaylist(String name, ArrayList tracks) {
        PlaylistDatabase db = PlaylistDatabase.getInstance();
        for (String old : db.getPlaylistNames())
            db.deletePlaylist(old);
        db.addPlaylist(name);
        db.replaceTracks(tracks, name, false);
        return db;
    }
}
