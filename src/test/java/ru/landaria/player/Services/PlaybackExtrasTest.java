package ru.landaria.player.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import ru.landaria.player.Activities.LockScreenActivity;
import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.Loop;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;

/**
 * Sleep timer, scrobbling, shake, long volume keys, focus and calls, the lock screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackExtrasTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlayingService> controller;
    private ActivityController<MainActivity> main;

    private Audio track(String name) throws Exception {
        File file = dir.newFile(name + ".wav");
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[64000]), format, 32000),
                AudioFileFormat.Type.WAVE, file);
        return new Audio("artist " + name, name, file.getPath(), "album");
    }

    private void setList() throws Exception {
        ArrayList list = new ArrayList();
        list.add(track("a"));
        list.add(track("b"));
        PlayingService.setPlaylist(list, 0);
        PlayingService.setLoop(Loop.List);
        if (PlayingService.shuffleEnabled)
            App.getPreferences().edit().putBoolean("shuffle_mode", false).commit();
    }

    /** The service playing the first of two 4-second tracks. */
    private PlayingService play() throws Exception {
        setList();
        controller = Robolectric.buildService(PlayingService.class).create();
        command("play");
        for (int i = 0; i < 500 && !controller.get().isPrepared; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(controller.get().isPrepared && PlayingService.isPlaying);
        return controller.get();
    }

    private void command(String action) {
        controller.withIntent(new Intent("ru.landaria.player.action." + action)).startCommand(0, 1);
    }

    private String nextServiceAction() {
        return shadowOf(app).getNextStartedService().getAction();
    }

    /** Activities of earlier tests stay registered with the shared local broadcast manager. */
    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void tearDown() {
        if (PlayingService.instance != null)
            controller.destroy();
        if (main != null)
            main.pause().stop().destroy();
    }

    @Test
    public void sleepTimerFromTheMenuStopsPlayback() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        shadowOf(activity).clickMenuItem(R.id.itemSleepTimer);
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.SeekBar) activity.sleepDialog.getView().findViewById(R.id.seekMin)).setProgress(1);
        activity.sleepDialog.getView().findViewById(R.id.buttonSleep).performClick();
        play();
        shadowOf(app).clearStartedServices();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // the open dialog shows the timer off, so its button starts no new one
        assertEquals(activity.getString(R.string.enable), ((android.widget.Button) activity.sleepDialog.getView()
                .findViewById(R.id.buttonSleep)).getText().toString());
        Intent sleep = shadowOf(app).getNextStartedService();
        while (!"ru.landaria.player.action.sleep".equals(sleep.getAction()))
            sleep = shadowOf(app).getNextStartedService();
        controller.withIntent(sleep).startCommand(0, 2);
        assertFalse(PlayingService.isPlaying);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void trackStartIsBroadcastToScrobblers() throws Exception {
        App.getPreferences().edit().putBoolean("scrobble", true).commit();
        play();
        boolean sent = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            sent |= "net.jjc1138.android.scrobbler.action.MUSIC_STATUS".equals(intent.getAction())
                    && "a".equals(intent.getStringExtra("track"));
        assertTrue(sent);
    }

    @Test
    public void shakeChangesTheTrack() throws Exception {
        App.getPreferences().edit().putBoolean("sensor", true).commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, 30}).build());
        assertEquals(1, PlayingService.currentIndex);
    }

    @Test
    public void longVolumeUpPlaysTheNextTrack() {
        App.getPreferences().edit().putBoolean("onlongvolume", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        shadowOf(app).clearStartedServices();

        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, down));
        assertEquals(null, shadowOf(app).getNextStartedService());
        activity.onKeyLongPress(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.changeTimeRepeat(down, now + 600, 1, KeyEvent.FLAG_LONG_PRESS));
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(now, now + 700, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));

        assertEquals("ru.landaria.player.action.next", nextServiceAction());
    }

    @Test
    public void focusLossAndACallPausePlayback() throws Exception {
        play();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(PlayingService.isPlaying);

        command("play");
        assertTrue(PlayingService.isPlaying);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(PlayingService.isPlaying);
    }

    @Test
    public void lockScreenMetadataShowsTheTrack() throws Exception {
        PlayingService service = play();
        Object client = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "remoteControl"), "remoteClient");
        Bundle metadata = ReflectionHelpers.getField(client, "mMetadata");
        assertEquals("a", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE)));
        assertEquals("artist a", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_ARTIST)));
    }

    @Test
    public void lockScreenShowsTheTrackFlingsAndClosesOnSwipeUp() throws Exception {
        setList();
        ActivityController<LockScreenActivity> lock = Robolectric.buildActivity(LockScreenActivity.class).setup();
        LockScreenActivity activity = lock.get();
        assertEquals("a", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
        shadowOf(app).clearStartedServices();

        gesture(activity, 300, 200, 20, 200);
        assertEquals("ru.landaria.player.action.previous", nextServiceAction());
        gesture(activity, 20, 200, 300, 200);
        assertEquals("ru.landaria.player.action.next", nextServiceAction());
        gesture(activity, 150, 450, 150, 10);
        assertTrue(activity.isFinishing());
    }

    /** A quick drag from one point to another, in 30 ms. */
    private static void gesture(LockScreenActivity activity, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x2, y2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
