package ru.landaria.player.Tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowEnvironment;

import ru.landaria.player.App;
import ru.landaria.player.Datas.AudioCue;
import ru.landaria.player.Datas.TagEncData;
import ru.landaria.player.Fragments.AbsListFragment;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Helpers.PlaylistParser;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;

@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest {

    private static File wav(File folder, String name, int seconds) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[44100 * 4 * seconds]), format,
                44100 * seconds), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    @Test
    public void fullScanFillsTheLibraryFromTheSettingsFolderAndDropsShortTracks() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Music/Band");
        File song = wav(folder, "song.wav", 12);
        wav(folder, "jingle.wav", 2);
        MainActivity.writeTags(song.getPath(), "Song", "Band", "Album", "Rock", "", 1999, 3);
        App.getPreferences().edit().putString("scanfolder", folder.getParent())
                .putInt("skipshorttime_pos", 1).putBoolean("playlist_imported", true).commit();

        new MediaScanTask(true, false).doWork();

        Cursor cursor = PlaylistDatabase.getInstance().database.query("alltracks",
                new String[]{"title", "artist", "album", "composer", "track", "duration", "parent"}, null, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Song|Band|Album|Rock|3|12|" + folder.getPath(), cursor.getString(0) + "|" + cursor.getString(1) + "|"
                + cursor.getString(2) + "|" + cursor.getString(3) + "|" + cursor.getInt(4) + "|" + cursor.getInt(5) + "|" + cursor.getString(6));
        cursor.close();

        // A sibling named Band2 (or the first BandN that the folder set gives after Band): the
        // beginning folder is their common folder Music, not Band.
        String sibling = folder.getPath() + 2;
        for (int i = 3; !new HashSet<>(Arrays.asList(folder.getPath(), sibling)).iterator().next().equals(folder.getPath()); i++)
            sibling = folder.getPath() + i;
        wav(new File(sibling), "song.wav", 12);
        new MediaScanTask(true, false).doWork();
        assertEquals(folder.getParent(), App.getPreferences().getString("beginningfolder", null));

        PlaylistDatabase.getInstance().clearDatabase();
        assertEquals(false, PlaylistDatabase.getInstance().hasTracks());
    }

    /** Pulls the list down by its whole height, as a finger does. */
    private static void pull(View list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 40, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, list.getHeight(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, list.getHeight(), 0));
    }

    @Test
    public void theFirstPullScansThenRescansOnceAndTheRowsShow() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Music/Band");
        wav(folder, "song.wav", 12);
        App.getPreferences().edit().putString("scanfolder", folder.getParent())
                .putBoolean("playlist_imported", true).commit();   // no scan time saved yet
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.menuFragment.openMenuItem(R.id.menuAllSongs, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View progress = ((ViewGroup) activity.findViewById(R.id.ptr_container)).getChildAt(1);   // the pull's header

        pull(activity.getCurrentFragment().getView().findViewById(R.id.pullToRefresh));
        for (int i = 0; i < 100 && progress.getVisibility() == View.VISIBLE; i++) {   // each scan runs on its thread
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(1, ((AbsListFragment) activity.getCurrentFragment()).listSource.getDataCount());
    }

    @Test
    public void tagsWrittenToTheFileAreReadBackAndAnEmptyFieldIsRemoved() throws Exception {
        File file = wav(RuntimeEnvironment.getApplication().getFilesDir(), "tags.wav", 3);
        MainActivity.writeTags(file.getPath(), "Title", "Artist", "Album", "Jazz", "note", 2001, 7);
        MainActivity.writeTags(file.getPath(), "", "Artist", "Album", "Jazz", "note", 2001, 7);

        TagEncData tags = TagEncData.readTags(file.getPath(), false);
        assertEquals("|Artist|Album|Jazz|note|3", tags.title + "|" + tags.artist + "|" + tags.album + "|"
                + tags.genre + "|" + tags.comment + "|" + tags.duration);
        assertArrayEquals(new int[]{7, 2001, 3, 1411, 44100}, MainActivity.readIntTags(file.getPath()));
    }

    @Test
    public void aCueSheetGivesOneSegmentPerTrackAndTheLastRunsToTheEnd() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cue");
        wav(folder, "disc.wav", 10);
        File cue = new File(folder, "disc.cue");
        try (FileWriter writer = new FileWriter(cue)) {
            writer.write("PERFORMER \"Band\"\nTITLE \"Live\"\nFILE \"disc.wav\" WAVE\n  TRACK 01 AUDIO\n    TITLE \"One\"\n"
                    + "    INDEX 01 00:00:00\n  TRACK 02 AUDIO\n    TITLE \"Two\"\n    INDEX 01 00:04:30\n");
        }

        List tracks = PlaylistParser.parse(cue, null, "UTF-8");

        assertEquals(2, tracks.size());
        AudioCue.AudioExtendedCue first = (AudioCue.AudioExtendedCue) tracks.get(0);
        AudioCue.AudioExtendedCue second = (AudioCue.AudioExtendedCue) tracks.get(1);
        assertEquals("One Band Live 0-4 #1", first.getTitle() + " " + first.getArtist() + " " + first.getAlbum() + " "
                + first.getTimeStart() + "-" + first.getTimeEnd() + " #" + first.getTrack());
        assertEquals("Two 4-0 10", second.getTitle() + " " + second.getTimeStart() + "-" + second.getTimeEnd() + " " + second.getDuration());
    }
}
