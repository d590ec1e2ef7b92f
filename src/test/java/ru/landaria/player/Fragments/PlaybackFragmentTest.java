package ru.landaria.player.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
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

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.Loop;
import ru.landaria.player.Dialogs.LoopDialog;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;

@RunWith(RobolectricTestRunner.class)
public class PlaybackFragmentTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Activities of earlier tests stay registered with the shared local broadcast manager. */
    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The main screen on a queue of tracks A and B, A current. */
    private static ActivityController<MainActivity> screenOnTwoTracks() {
        ArrayList<Audio> tracks = new ArrayList<>();
        tracks.add(new Audio("Artist A", "Title A", "/music/a.mp3", "Album A"));
        tracks.add(new Audio("Artist B", "Title B", "/music/b.mp3", "Album B"));
        PlayingService.setPlaylist(tracks, 0);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return screen;
    }

    @Test
    public void controlsSendTheirActionsAndPagingChangesTheTrack() {
        MainActivity activity = screenOnTwoTracks().get();
        PlaybackFragment fragment = activity.playbackFragment;
        View root = fragment.getView();

        assertEquals("Title A", text(root, R.id.textTitle));
        assertEquals("Artist A", text(root, R.id.textArtist));
        assertEquals("1 " + activity.getString(R.string.of) + " 2", text(root, R.id.textCount));

        shadowOf(activity).clearStartedServices(); // the plain start of the service
        root.findViewById(R.id.imagePlay).performClick();
        assertEquals("ru.landaria.player.action.play", shadowOf(activity).getNextStartedService().getAction());
        long now = SystemClock.uptimeMillis();
        root.findViewById(R.id.imageNext).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("ru.landaria.player.action.next", shadowOf(activity).getNextStartedService().getAction());
        root.findViewById(R.id.imageShuffle).performClick();
        assertEquals("ru.landaria.player.action.shuffle", shadowOf(activity).getNextStartedService().getAction());
        root.findViewById(R.id.imageLoop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("LoopDialog"));
        root.findViewById(R.id.textTitle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("LyricsDialog"));

        // The user pages the cover pager to the second track: once the page settles it plays.
        fragment.viewPager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, PlayingService.currentIndex);
        assertEquals("Title B", text(root, R.id.textTitle));
    }

    @Test
    public void backOnScreenThePagesFollowATrackChangedMeanwhile() {
        ActivityController<MainActivity> screen = screenOnTwoTracks();
        screen.pause().stop();
        PlayingService.currentIndex = 1; // the service moved on, its broadcast unheard
        screen.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, screen.get().playbackFragment.getCurrentPage());
        assertEquals("Title B", text(screen.get().playbackFragment.getView(), R.id.textTitle));
    }

    private File wav(String name, int seconds, float rate) throws Exception {
        File file = dir.newFile(name); // silence, 16-bit mono
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[(int) (seconds * rate * 2)]),
                new AudioFormat(rate, 16, 1, true, false), (long) (seconds * rate)), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** The loading thread hands the prepared track to the main looper, which shows its length. */
    private static void awaitDuration(View root, String duration) throws InterruptedException {
        for (int i = 0; i < 300 && !duration.equals(text(root, R.id.textDuration)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void panelShowsThePlayingTrackItsTimeAndBitrate() throws Exception {
        ArrayList<Audio> tracks = new ArrayList<>();
        tracks.add(new Audio("Artist A", "Title A", wav("a.wav", 120, 8000).getPath(), "Album A"));
        tracks.add(new Audio("Artist B", "Title B", wav("b.wav", 60, 16000).getPath(), "Album B"));
        ServiceController<PlayingService> service = Robolectric.buildService(PlayingService.class).create();
        try {
            PlayingService.setPlaylist(tracks, 0);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = activity.playbackFragment.getView();
            activity.playTrack(0);
            awaitDuration(root, "02:00");
            service.get().togglePlayback(); // paused, so the time stays where it is put
            PlayingService.seekTo(30);
            for (int i = 0; i < 50 && PlayingService.bassPlayer.getPlayedTime() != 30; i++)
                Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals("Title A", text(root, R.id.textTitle));
            assertEquals("Artist A", text(root, R.id.textArtist));
            assertEquals("00:30", text(root, R.id.textElapsed));
            assertEquals("02:00", text(root, R.id.textDuration));
            assertEquals("128 kbps", text(root, R.id.textBitrate)); // file bits / length
            assertEquals("8000Hz", text(root, R.id.textSampleRate));

            activity.playTrack(1);
            awaitDuration(root, "01:00");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals("Title B", text(root, R.id.textTitle));
            assertEquals("Artist B", text(root, R.id.textArtist));
            assertTrue(text(root, R.id.textElapsed).startsWith("00:0")); // from the start, playing on in real time
            assertEquals("01:00", text(root, R.id.textDuration));
            assertEquals("256 kbps", text(root, R.id.textBitrate));
            assertEquals("16000Hz", text(root, R.id.textSampleRate));
        } finally {
            service.destroy();
        }
    }

    /**
     * A press of the button, delivered to the service as the system would, then a layout pass of
     * the panel, as any change of its views brings.
     */
    private static void press(MainActivity activity, ServiceController<PlayingService> service, int id) {
        long now = SystemClock.uptimeMillis();
        activity.playbackFragment.getView().findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.playBackPanel.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void nextAndPreviousOnTheOpenPanelKeepTheTrackTheyChoose() throws Exception {
        ArrayList<Audio> tracks = new ArrayList<>();
        for (String name : new String[]{"a", "b", "c"})
            tracks.add(new Audio("Artist", name, wav(name + ".wav", 60, 8000).getPath(), "Album"));
        ServiceController<PlayingService> service = Robolectric.buildService(PlayingService.class).create();
        try {
            PlayingService.setPlaylist(tracks, 0);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.playBackPanel.expand();
            shadowOf(activity).clearStartedServices();
            press(activity, service, R.id.imageNext);
            assertEquals(1, PlayingService.currentIndex);
            assertEquals(1, activity.playbackFragment.viewPager.getCurrentItem());
            press(activity, service, R.id.imageNext);
            press(activity, service, R.id.imagePrevious);
            assertEquals(1, PlayingService.currentIndex);
            assertEquals("b", text(activity.playbackFragment.getView(), R.id.textTitle));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void loopDialogSetsTheChosenModeAndOffersNextModesOnlyForAPhoneList() {
        ArrayList<Audio> tracks = new ArrayList<>();
        tracks.add(new Audio("Artist A", "Title A", "/music/a.mp3", "Album A"));
        ServiceController<PlayingService> service = Robolectric.buildService(PlayingService.class).create();
        try {
            PlayingService.setPlaylist(tracks, 0);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ImageView loop = activity.playbackFragment.getView().findViewById(R.id.imageLoop);
            loop.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            LoopDialog dialog = (LoopDialog) activity.getSupportFragmentManager().findFragmentByTag("LoopDialog");
            ListView list = dialog.getView().findViewById(R.id.listView);
            assertTrue(list.getAdapter().isEnabled(2));
            assertFalse(list.getAdapter().isEnabled(3)); // the played list is all tracks: no next list

            list.performItemClick(null, 2, 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Loop.Track, PlayingService.currentLoop);
            assertEquals(R.drawable.loop_3_si, shadowOf(loop.getDrawable()).getCreatedFromResId());
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("LoopDialog"));
        } finally {
            service.destroy();
        }
    }

    /** A touch left of a knob's centre: angle 90 of its 37..323 span. */
    private static void touchKnob(View knob) {
        long now = SystemClock.uptimeMillis();
        float x = knob.getWidth() / 2f - 1, y = knob.getHeight() / 2f;
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void seekKnobMovesThePlayerAndVolumeKnobSetsTheVolume() throws Exception {
        ArrayList<Audio> tracks = new ArrayList<>();
        tracks.add(new Audio("Artist", "Long", wav("long.wav", 120, 8000).getPath(), "Album"));
        ServiceController<PlayingService> service = Robolectric.buildService(PlayingService.class).create();
        try {
            PlayingService.setPlaylist(tracks, 0);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.playTrack(0);
            for (int i = 0; i < 300 && PlayingService.bassPlayer.getDuration() != 120; i++)
                Thread.sleep(20);
            View root = activity.playbackFragment.getView();

            touchKnob(root.findViewById(R.id.seekTime)); // progress (90 - 37) * 2000 / 286 = 370 of 2000
            for (int i = 0; i < 50 && PlayingService.bassPlayer.getPlayedTime() < 22; i++)
                Thread.sleep(20);
            assertEquals(370 * 120 / 2000, PlayingService.bassPlayer.getPlayedTime());

            touchKnob(root.findViewById(R.id.seekVolume)); // progress (90 - 37) * 1000 / 286 = 185 of 1000
            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 185 / 1000, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        } finally {
            service.destroy();
        }
    }
}
