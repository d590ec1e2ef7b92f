package ru.landaria.player.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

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
import ru.landaria.player.Datas.enums.Loop;
import ru.landaria.player.R;

@RunWith(RobolectricTestRunner.class)
public class PlayingServiceTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private ServiceController<PlayingService> controller;

    /**
     * A silent mono 8 kHz WAV lasting the given milliseconds.
     */
    private Audio track(String name, int millis) throws Exception {
        File file = dir.newFile(name + ".wav");
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        byte[] data = new byte[millis * 16];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, millis * 8),
                AudioFileFormat.Type.WAVE, file);
        return new Audio("artist " + name, name, file.getPath(), "album");
    }

    private PlayingService start(int millis) throws Exception {
        ArrayList list = new ArrayList();
        list.add(track("a", millis));
        list.add(track("b", millis));
        list.add(track("c", millis));
        controller = Robolectric.buildService(PlayingService.class).create();
        PlayingService.setPlaylist(list, 0);
        PlayingService.setLoop(Loop.List);
        if (PlayingService.shuffleEnabled)
            command("shuffle");
        return controller.get();
    }

    @After
    public void tearDown() {
        if (PlayingService.instance != null)
            controller.destroy();
    }

    private void command(String action) {
        controller.withIntent(new Intent("ru.landaria.player.action." + action)).startCommand(0, 1);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static void waitPrepared(final PlayingService service) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.isPrepared;
            }
        });
    }

    @Test
    public void actionsMoveThroughTheListAndChangeTheModes() throws Exception {
        PlayingService service = start(4000);
        command("play");
        waitPrepared(service);
        assertTrue(PlayingService.isPlaying);
        assertEquals(4, PlayingService.bassPlayer.getDuration());

        command("next");
        waitPrepared(service);
        assertEquals(1, PlayingService.currentIndex);
        command("previous");
        waitPrepared(service);
        assertEquals(0, PlayingService.currentIndex);
        command("previous");
        waitPrepared(service);
        assertEquals(2, PlayingService.currentIndex);

        command("Instantly.Pause");
        assertFalse(PlayingService.isPlaying);
        command("Instantly.Play");
        assertTrue(PlayingService.isPlaying);
        command("pause");
        assertFalse(PlayingService.isPlaying);

        command("loop");
        assertEquals(Loop.List.next(), PlayingService.currentLoop);
        command("shuffle");
        assertTrue(PlayingService.shuffleEnabled);
        command("close");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theNextTrackStartsWhenOneEnds() throws Exception {
        final PlayingService service = start(300);
        command("play");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PlayingService.currentIndex == 1 && service.isPrepared;
            }
        });
        assertTrue(PlayingService.isPlaying);
    }

    @Test
    public void sleepByTrackCountStopsAfterTheGivenTracks() throws Exception {
        final PlayingService service = start(300);
        PlayingService.setSleepTrackLimit(1);
        command("play");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
        assertFalse(PlayingService.isPlaying);
        assertEquals(519815, PlayingService.sleepTrackLimit);
    }

    @Test
    public void theNotificationShowsTheTrackWithItsControls() throws Exception {
        PlayingService service = start(4000);
        command("play");
        waitPrepared(service);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(R.layout.notif, notification.contentView.getLayoutId());
        assertEquals(R.layout.notif_jelly, notification.bigContentView.getLayoutId());
        assertEquals(R.drawable.status_icon_play, notification.icon);
    }
}
