package ru.landaria.player.Fragments.Dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.landaria.player.Datas.AudioDropBox;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Dialogs.DeleteCacheDialog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;

@RunWith(RobolectricTestRunner.class)
public class DropboxSectionTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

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
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.yield();
        }
        return activity;
    }

    @Test
    public void savedListShowsTheStoredDropboxTracks() throws Exception {
        savedTrack();
        MainActivity activity = open(R.id.menuSavedDropbox);

        DropboxSavedFragment saved = (DropboxSavedFragment) activity.getCurrentFragment();
        assertEquals(1, saved.allTracks.size());
        assertEquals("/Music/song.mp3", ((AudioDropBox) saved.allTracks.get(0)).getDropboxPath());
    }

    @Test
    public void deleteCacheDialogRemovesTheLocalCopy() throws Exception {
        File local = savedTrack();
        MainActivity activity = open(R.id.menuSavedDropbox);
        AudioDropBox track = (AudioDropBox) ((DropboxSavedFragment) activity.getCurrentFragment()).allTracks.get(0);

        DeleteCacheDialog.newInstance(local.getPath(), ListSection.DROPBOX, track, 0)
                .show(activity.getSupportFragmentManager(), "DeleteCacheDialog");
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().findFragmentByTag("DeleteCacheDialog").getView()
                .findViewById(R.id.buttonDelete).performClick();

        assertFalse(local.exists());
        assertNull(PlayerDatabase.getInstance().getDropboxLocalUrl("/Music/song.mp3"));
        assertTrue(PlayerDatabase.getInstance().getDropboxCachedAudios().isEmpty());
    }
}
