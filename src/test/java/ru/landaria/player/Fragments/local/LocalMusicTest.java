package ru.landaria.player.Fragments.local;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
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
}
