package ru.landaria.player.Fragments.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Dialogs.NewPlaylistDialog;
import ru.landaria.player.Dialogs.ToPlaylistDialog;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Fragments.AbsListFragment;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.MediaScanTask;
import ru.landaria.player.adapters.ArrayListAdapter;

@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {

    private static File folder;

    private static MainActivity scanAndStart() throws Exception {
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Music/Band");
        folder.mkdirs();
        int n = 0;
        for (String title : new String[]{"One", "Two", "Three"}) {
            File file = new File(folder, title + ".wav");
            AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[44100 * 4 * 12]), format,
                    44100 * 12), AudioFileFormat.Type.WAVE, file);
            MainActivity.writeTags(file.getPath(), title, "Band", "Album", "Rock", "", 1999, ++n);
        }
        App.getPreferences().edit().putString("scanfolder", folder.getParent())
                .putBoolean("playlist_imported", true).commit();
        new MediaScanTask(true, false).doWork();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static int open(MainActivity activity, int menuId) {
        activity.menuFragment.openMenuItem(menuId, true);
        idle();
        return ((AbsListFragment) activity.getCurrentFragment()).listSource.getDataCount();
    }

    /** Opens the row's menu by its dots, as a tap does, and picks the item. */
    private static void pick(MainActivity activity, int row, int itemId) {
        ListView list = (ListView) activity.getCurrentFragment().getView().findViewById(android.R.id.list);
        list.getAdapter().getView(row, null, list).findViewById(R.id.imageDots).performClick();
        idle();
        ListView menu = (ListView) ((ViewGroup) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ContextMenuDialog")).getView()).getChildAt(0);
        int i = 0;
        while (((MenuItem) ((ArrayListAdapter) menu.getAdapter()).getItemAt(i)).getItemId() != itemId)
            i++;
        menu.performItemClick(null, i, 0);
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
        assertEquals(1, open(activity, R.id.menuArtists));
        assertEquals(3, open(activity, R.id.menuFolders));   // the one folder opens on its tracks
        assertEquals(3, open(activity, R.id.menuAllSongs));

        TracksLocalFragment tracks = (TracksLocalFragment) activity.getCurrentFragment();
        tracks.onItemClick(null, null, 1, 1);
        idle();
        assertEquals(3, PlayingService.playlist.size());
        assertEquals(1, PlayingService.currentIndex);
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
