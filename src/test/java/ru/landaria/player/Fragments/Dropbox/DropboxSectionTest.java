package ru.landaria.player.Fragments.Dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import ru.landaria.player.Activities.PrefActivity;
import ru.landaria.player.ContextMenus;
import ru.landaria.player.Datas.AudioDropBox;
import ru.landaria.player.Datas.BoxAccount;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.DropboxStateData;
import ru.landaria.player.Dialogs.ToDropBoxPlaylistDialog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.Views.Compound.CompoundItemPref;

@RunWith(RobolectricTestRunner.class)
public class DropboxSectionTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void cleanUp() {
        // the player's state and the database are static: the next test starts stopped and empty
        PlayingService.isPlaying = false;
        PlayingService.playlist = new ArrayList();
        PlayerDatabase.getInstance().database.delete("dropbox_folders", null, null);
        PlayerDatabase.getInstance().database.delete("dropbox_playlist", "_data != ?", new String[]{"null"});
    }

    /** With the Dropbox plugin installed, a file the folder scan stored with its local copy. */
    private File savedTrack() throws Exception {
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "ru.landaria.plugin.dropbox";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugin);
        File local = dir.newFile("song.mp3");
        ContentValues row = new ContentValues();
        row.put("_data", "/Music/song.mp3");
        row.put("parent", "/Music");
        row.put("type", 2);
        row.put("title", "Song");
        row.put("artist", "Artist");
        row.put("local_url", local.getPath());
        PlayerDatabase.getInstance().database.insert("dropbox_folders", null, row);
        return local;
    }

    /** Opens the side menu's item of the Dropbox section, which the plugin makes appear. */
    private static MainActivity open(int itemId) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(itemId).performClick();
        idle();
        return activity;
    }

    private static void idle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.yield();
        }
    }

    @Test
    public void savedListShowsTheStoredDropboxTracks() throws Exception {
        savedTrack();
        MainActivity activity = open(R.id.menuSavedDropbox);

        DropboxSavedFragment saved = (DropboxSavedFragment) activity.getCurrentFragment();
        assertEquals(1, saved.allTracks.size());
        assertEquals("/Music/song.mp3", ((AudioDropBox) saved.allTracks.get(0)).getDropboxPath());
        // a list that shows tracks saves no error, so a recreated screen loads them again
        Bundle state = new Bundle();
        saved.onSaveInstanceState(state);
        assertFalse(state.containsKey("error_title"));
    }

    @Test
    public void deleteCacheDialogRemovesTheLocalCopy() throws Exception {
        File local = savedTrack();
        // the saved track plays: the playback screen's menu opens the dialog for it
        PlayingService.setPlaylist(PlayerDatabase.getInstance().getDropboxCachedAudios(), 0);
        PlayingService.state = new DropboxStateData(ItemList.DropboxSaved);
        MainActivity activity = open(R.id.menuSavedDropbox);
        activity.playbackFragment.getView().findViewById(R.id.imageContext).performClick();
        idle();
        ContextMenus.pick(activity, R.id.itemDeleteCache);
        idle();
        shadowOf(activity).clearStartedServices();
        activity.getSupportFragmentManager().findFragmentByTag("DeleteCacheDialog").getView()
                .findViewById(R.id.buttonDelete).performClick();

        assertFalse(local.exists());
        assertEquals("ru.landaria.player.action.reload_track", shadowOf(activity).getNextStartedService().getAction());
        assertNull(PlayerDatabase.getInstance().getDropboxLocalUrl("/Music/song.mp3"));
        assertTrue(PlayerDatabase.getInstance().getDropboxCachedAudios().isEmpty());
    }

    @Test
    public void settingsLogOutOfDropbox() {
        BoxAccount.getInstance().saveAccessToken(RuntimeEnvironment.getApplication(), "token");
        BoxAccount.getInstance().saveUser("Anna", "42", RuntimeEnvironment.getApplication());
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        CompoundItemPref row = (CompoundItemPref) activity.findViewById(R.id.prefDropBoxLogout);
        assertEquals("Anna", ((TextView) row.findViewById(R.id.textCompoundSubTitle)).getText().toString());

        row.performClick();

        assertFalse(BoxAccount.getInstance().hasAccessToken());
        assertEquals(activity.getString(R.string.authorization),
                ((TextView) row.findViewById(R.id.textCompoundTitle)).getText().toString());
    }

    @Test
    public void trackAddedToADropboxPlaylistPlaysFromIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[44100 * 4 * 5]),
                new AudioFormat(44100, 16, 2, true, false), 44100 * 5), AudioFileFormat.Type.WAVE, savedTrack());
        ArrayList tracks = PlayerDatabase.getInstance().getDropboxCachedAudios();
        MainActivity activity = open(R.id.menuPlaylistsDropbox);
        ListView playlists = (ListView) activity.getCurrentFragment().getView().findViewById(android.R.id.list);
        assertEquals(1, playlists.getCount()); // the "Default" playlist every install has

        ToDropBoxPlaylistDialog.newInstance(tracks).show(activity.getSupportFragmentManager(), "ToDropBoxPlaylistDialog");
        shadowOf(Looper.getMainLooper()).idle();
        ListView names = (ListView) activity.getSupportFragmentManager()
                .findFragmentByTag("ToDropBoxPlaylistDialog").getView().findViewById(R.id.listDialogFromPlay);
        names.performItemClick(names.getChildAt(0), 0, 0);
        idle();
        assertEquals(tracks, PlayerDatabase.getInstance().getDropboxPlaylistAudios("Default"));

        playlists.performItemClick(playlists.getChildAt(0), 0, 0);
        idle();
        DropboxSavedFragment playlist = (DropboxSavedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        ListView rows = (ListView) playlist.getView().findViewById(android.R.id.list);
        // the list comes in as the paused current one: its row opens the player, whose play button starts it
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        shadowOf(activity).clearStartedServices();
        activity.playbackFragment.getView().findViewById(R.id.imagePlay).performClick();
        Robolectric.buildService(PlayingService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 300 && PlayingService.bassPlayer.getDuration() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(tracks.get(0), PlayingService.getCurrentAudio());
        assertTrue(PlayingService.isPlaying);
        // the player opened the track's local copy (a 5 s WAV)
        assertEquals(5, PlayingService.bassPlayer.getDuration());

        // a dialog dismissed before its write ends still clears the busy flag
        ToDropBoxPlaylistDialog gone = ToDropBoxPlaylistDialog.newInstance(tracks);
        gone.show(activity.getSupportFragmentManager(), "gone");
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) gone.getView().findViewById(R.id.listDialogFromPlay)).performItemClick(null, 0, 0);
        gone.dismissAllowingStateLoss();
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        assertFalse(WorkerThread.running);
    }
}
