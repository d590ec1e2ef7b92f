package ru.landaria.player.Services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private void press(int keyCode) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextServiceAction() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(PlayingService.class.getName(), intent.getComponent().getClassName());
        return intent.getAction();
    }

    @Test
    public void clicksOfTheHeadsetButtonPlayGoToNextOrPrevious() {
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("ru.landaria.player.action.play", nextServiceAction());

        press(KeyEvent.KEYCODE_HEADSETHOOK);
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("ru.landaria.player.action.next", nextServiceAction());

        press(KeyEvent.KEYCODE_HEADSETHOOK);
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals("ru.landaria.player.action.previous", nextServiceAction());

        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals("ru.landaria.player.action.Instantly.Pause", nextServiceAction());
    }

    /** The service runs what the app and the screen asked of it, while time goes by. */
    private void run(ServiceController<PlayingService> service, MainActivity activity, int millis) throws Exception {
        for (int i = 0; i < millis / 50; i++) {
            for (int n = 0; n < 20; n++) {
                Intent intent = shadowOf(app).getNextStartedService();
                if (intent == null)
                    intent = shadowOf(activity).getNextStartedService();
                if (intent != null)
                    service.withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void nextKeyWhilePausedGoesToTheNextTrack() throws Exception {
        ArrayList<Audio> tracks = new ArrayList<>();
        for (String name : new String[]{"a", "b", "c", "d"}) { // silent WAVs without covers
            File file = dir.newFile(name + ".wav");
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000 * 2 * 12]),
                    new AudioFormat(8000, 16, 1, true, false), 8000 * 12), AudioFileFormat.Type.WAVE, file);
            tracks.add(new Audio("Artist", name, file.getPath(), "Album"));
        }
        ServiceController<PlayingService> service = Robolectric.buildService(PlayingService.class).create();
        try {
            PlayingService.setPlaylist(tracks, 0);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.playAt(2);
            run(service, activity, 2000);
            activity.findViewById(R.id.imagePlay).performClick(); // pause
            run(service, activity, 2000);
            assertEquals(2, PlayingService.currentIndex);
            press(KeyEvent.KEYCODE_MEDIA_NEXT);
            run(service, activity, 3000);
            assertEquals(3, PlayingService.currentIndex);
        } finally {
            service.destroy();
        }
    }
}
