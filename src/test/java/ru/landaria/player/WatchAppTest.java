package ru.landaria.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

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
import org.robolectric.android.controller.ServiceController;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.activities.MainWearActivity;
import ru.landaria.player.fragments.PlaybackWearFragment;

@RunWith(RobolectricTestRunner.class)
public class WatchAppTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private ServiceController<PlayingService> phone;

    private Audio track(String name) throws Exception {
        File file = dir.newFile(name + ".wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[64000]),
                new AudioFormat(8000, 16, 1, true, false), 32000), AudioFileFormat.Type.WAVE, file);
        return new Audio("artist " + name, name, file.getPath(), "album");
    }

    /** Runs the main looper until done holds (the phone's player prepares on its own threads). */
    private static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @After
    public void tearDown() {
        Wearable.setNodeConnected("watch", false);
        if (PlayingService.instance != null)
            phone.destroy();
    }

    @Test
    public void theWatchOpensAPhonePlaylistPlaysATrackAndControlsThePlayer() throws Exception {
        ArrayList<Audio> road = new ArrayList<>();
        road.add(track("a"));
        road.add(track("b"));
        road.add(track("c"));
        PlaylistDatabase.getInstance().addPlaylist("Road");
        PlaylistDatabase.getInstance().replaceTracks(road, "Road", true);
        phone = Robolectric.buildService(PlayingService.class).create();
        PlayingService.setPlaylist(new ArrayList(road.subList(0, 1)), 0);
        Wearable.setNodeConnected("watch", true);
        MainWearActivity watch = Robolectric.buildActivity(MainWearActivity.class).setup().get();
        PlaybackWearFragment page = watch.playbackFragment;
        until(() -> "a".equals(page.titleText.getText().toString()));
        ListView list = (ListView) watch.findViewById(R.id.listView);

        watch.menuFragment.handleMenuClick(R.id.menuPlaylists);
        until(() -> list.getCount() == 2); // the default playlist and Road
        list.performItemClick(null, 1, 0);
        until(() -> list.getCount() == 3);
        list.performItemClick(null, 1, 0);
        until(() -> "b".equals(page.titleText.getText().toString()));
        assertEquals(1, PlayingService.currentIndex);
        assertTrue(PlayingService.isPlaying);
        View play = page.getView().findViewById(R.id.imagePlay);
        until(play::isSelected);

        tap(page.getView().findViewById(R.id.framePlay));
        until(() -> !play.isSelected());
        assertFalse(PlayingService.isPlaying);
        tap(page.getView().findViewById(R.id.imageNext));
        until(() -> "c".equals(page.titleText.getText().toString()));
        assertEquals(2, PlayingService.currentIndex);
    }
}
