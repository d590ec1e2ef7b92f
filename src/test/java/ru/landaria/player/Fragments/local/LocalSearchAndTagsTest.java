package ru.landaria.player.Fragments.local;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowEnvironment;

import ru.landaria.player.App;
import ru.landaria.player.Datas.TagEncData;
import ru.landaria.player.Dialogs.TagsDialog;
import ru.landaria.player.Fragments.AbsListFragment;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.MediaScanTask;
import ru.landaria.player.Tasks.WorkerThread;

@RunWith(RobolectricTestRunner.class)
public class LocalSearchAndTagsTest {

    private static File folder;

    private static MainActivity scanAndStart() throws Exception {
        PlayingService.playlist = new ArrayList();   // no queue of the other test's files
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Music/Band");
        folder.mkdirs();
        int n = 0;
        for (String title : new String[]{"One", "Two", "Three"}) {
            File file = new File(folder, title + ".wav");
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[44100 * 4 * 12]),
                    new AudioFormat(44100, 16, 2, true, false), 44100 * 12), AudioFileFormat.Type.WAVE, file);
            MainActivity.writeTags(file.getPath(), title, ++n < 3 ? "Band" : "Duo", "Album " + title, n == 1 ? "Rock" : "Pop", "", 1999, n);
        }
        File link = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Link");   // as /sdcard is
        Files.createSymbolicLink(link.toPath(), folder.getParentFile().toPath());
        App.getPreferences().edit().putString("scanfolder", link.getPath())
                .putBoolean("playlist_imported", true).commit();
        new MediaScanTask(true, false).doWork();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static int search(MainActivity activity, int menuId, String text) {
        activity.menuFragment.openMenuItem(menuId, true);
        idle();
        shadowOf(activity).clickMenuItem(R.id.itemSearch);
        ((EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.editSearch)).setText(text);
        idle();
        AbsListFragment list = (AbsListFragment) activity.getCurrentFragment();   // the rows shown
        return (list.listSource != null ? list.listSource
                : ((AdapterView) list.getView().findViewById(android.R.id.list)).getAdapter()).getCount();
    }

    @Test
    public void theSearchFieldFiltersEachLocalList() throws Exception {
        MainActivity activity = scanAndStart();
        PlaylistDatabase.getInstance().addPlaylist("Road");
        PlaylistDatabase.getInstance().addPlaylist("Party");

        assertEquals(2, search(activity, R.id.menuAllSongs, "T"));    // Two, Three
        assertEquals(2, search(activity, R.id.menuAlbums, "album t"));
        assertEquals(1, search(activity, R.id.menuArtists, "duo"));
        assertEquals(1, search(activity, R.id.menuGenres, "pop"));
        assertEquals(2, search(activity, R.id.menuPlaylists, "road"));   // "recently added" stays first
        assertEquals(1, search(activity, R.id.menuFolders, "one"));
    }

    @Test
    public void tagsDialogWritesTheFileThenTheLibraryRow() throws Exception {
        MainActivity activity = scanAndStart();
        activity.menuFragment.openMenuItem(R.id.menuFolders, true);
        idle();
        ((FoldersFragment) activity.getCurrentFragment()).createDeleteHelper().onMenuItemSelected(R.id.itemInfo, 0);
        idle();
        TagsDialog dialog = (TagsDialog) activity.getSupportFragmentManager().findFragmentByTag("TagsDialog");
        ((EditText) dialog.getView().findViewById(R.id.editTitle)).setText("First");
        ((EditText) dialog.getView().findViewById(R.id.editGenre)).setText("Jazz");
        dialog.getView().findViewById(R.id.buttonFromGallery).performClick();
        while (WorkerThread.running) {   // the save runs on a background thread
            Thread.sleep(20);
            idle();
        }

        String path = new File(folder, "One.wav").getPath();
        assertEquals("First Jazz", TagEncData.readTags(path, false).title + " " + TagEncData.readTags(path, false).genre);
        Cursor row = PlaylistDatabase.getInstance().database.query("alltracks", new String[]{"title", "composer"},
                "_data = ?", new String[]{path}, null, null, null);
        row.moveToFirst();
        assertEquals("First Jazz", row.getString(0) + " " + row.getString(1));
        row.close();
    }

    @Test
    public void tagsSavedFromAllSongsShowInItsRows() throws Exception {
        MainActivity activity = scanAndStart();
        activity.menuFragment.openMenuItem(R.id.menuAllSongs, true);
        idle();
        TracksLocalFragment list = (TracksLocalFragment) activity.getCurrentFragment();
        list.createDeleteHelper().onMenuItemSelected(R.id.itemInfo, 0);   // "One"
        idle();
        TagsDialog dialog = (TagsDialog) activity.getSupportFragmentManager().findFragmentByTag("TagsDialog");
        ((EditText) dialog.getView().findViewById(R.id.editTitle)).setText("First");
        dialog.getView().findViewById(R.id.buttonFromGallery).performClick();
        while (WorkerThread.running) {
            Thread.sleep(20);
            idle();
        }

        ListView rows = (ListView) list.getView().findViewById(android.R.id.list);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            titles.append(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.textTitle)).getText()).append(' ');
        assertEquals("First Three Two", titles.toString().trim());
    }
}
