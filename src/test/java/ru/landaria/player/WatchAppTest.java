package ru.landaria.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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

import ru.landaria.player.Activities.PrefActivity;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.activities.MainWearActivity;
import ru.landaria.player.fragments.PlaybackWearFragment;
import vkserver.VkServer;

@RunWith(RobolectricTestRunner.class)
public class WatchAppTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private ServiceController<PlayingService> phone;

    private Audio track(String name, int seconds) throws Exception {
        File file = dir.newFile(name + ".wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[seconds * 16000]),
                new AudioFormat(8000, 16, 1, true, false), seconds * 8000), AudioFileFormat.Type.WAVE, file);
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
        road.add(track("a", 4));
        road.add(track("b", 4));
        road.add(track("c", 4));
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

    @Test
    public void theWatchSeeksThePhonesTrackAndRaisesItsVolume() throws Exception {
        ArrayList<Audio> one = new ArrayList<>();
        one.add(track("long", 120));
        phone = Robolectric.buildService(PlayingService.class).create();
        PlayingService.setPlaylist(one, 0);
        Wearable.setNodeConnected("watch", true);
        MainWearActivity watch = Robolectric.buildActivity(MainWearActivity.class).setup().get();
        PlaybackWearFragment page = watch.playbackFragment;
        until(() -> "long".equals(page.titleText.getText().toString()));
        tap(page.getView().findViewById(R.id.framePlay));
        until(() -> PlayingService.bassPlayer.getDuration() == 120);

        View bar = page.getView().findViewById(R.id.seekProgress);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 0, 0));
        until(() -> PlayingService.bassPlayer.getPlayedTime() >= 60); // 50 % of 120 s
        assertTrue(PlayingService.bassPlayer.getPlayedTime() < 63);

        AudioManager audio = (AudioManager) watch.getSystemService(Context.AUDIO_SERVICE);
        int before = ((SeekBar) watch.findViewById(R.id.seekBar)).getProgress(); // the phone's volume, of 1000
        watch.findViewById(R.id.buttonPlus).performClick();
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        until(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == max * (before + 100) / 1000);
        // a step past either end sends the end itself
        SeekBar volume = (SeekBar) watch.findViewById(R.id.seekBar);
        volume.setProgress(volume.getMax() - 50);
        watch.findViewById(R.id.buttonPlus).performClick();
        assertEquals(volume.getMax(), LandariaWearService.volume);
        volume.setProgress(50);
        watch.findViewById(R.id.buttonMinus).performClick();
        assertEquals(0, LandariaWearService.volume);
    }

    @Test
    public void voiceSearchOnTheWatchListsThePhonesVkResults() throws Exception {
        VkServer server = new VkServer();
        try {
            server.load("{\"users\": [{\"id\": 7}], \"audios\": [{\"id\": 2, \"owner_id\": 9, \"artist\": \"Harbour\", \"title\": \"Lights\","
                    + " \"duration\": 100, \"url\": \"http://localhost/2.mp3\"}, {\"id\": 3, \"owner_id\": 9, \"artist\": \"Other\", \"title\": \"Song\"}]}");
            App.getPreferences().edit().putString("vk_api_server", server.getBaseUrl()).commit();
            VkAccount.getInstance().saveCredentials(App.getInstance(), 7, server.signIn(7), "secret7");
            phone = Robolectric.buildService(PlayingService.class).create();
            Wearable.setNodeConnected("watch", true);
            MainWearActivity watch = Robolectric.buildActivity(MainWearActivity.class).setup().get();
            ListView list = (ListView) watch.findViewById(R.id.listView);

            watch.menuFragment.handleMenuClick(R.id.menuSearchVk);
            Intent speech = shadowOf(watch).getNextStartedActivityForResult().intent;
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
            shadowOf(watch).receiveResult(speech, Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("harbour lights"))));
            until(() -> list.getCount() == 1 // the search's one track, in place of the phone's list shown at start
                    && "Lights".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textTitle)).getText().toString()));
        } finally {
            server.stop();
        }
    }

    /** The text of the watch's track card, or null when none is shown. */
    private static String card() {
        Notification card = shadowOf((NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(129);
        return card == null ? null : card.extras.getCharSequence("android.text").toString();
    }

    @Test
    public void playingOnThePhonePutsTheTracksCardOnTheWatchUnlessTheSettingIsOff() throws Exception {
        ArrayList<Audio> two = new ArrayList<>();
        two.add(track("a", 30));
        two.add(track("b", 30));
        Wearable.setNodeConnected("watch", true);
        phone = Robolectric.buildService(PlayingService.class).create();
        ServiceController<LandariaWearService> watch = Robolectric.buildService(LandariaWearService.class).create();
        until(() -> watch.get().apiClient.isConnected()); // the phone's client, made first, is then connected too
        PlayingService.setPlaylist(two, 0);
        phone.withIntent(new Intent("ru.landaria.player.action.play")).startCommand(0, 1);
        until(() -> "artist a - a".equals(card()));

        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
        shadowOf(settings).clearStartedServices();
        settings.findViewById(R.id.prefTranslateLockWear).performClick(); // off
        phone.withIntent(shadowOf(settings).getNextStartedService()).startCommand(0, 2);
        phone.withIntent(new Intent("ru.landaria.player.action.next")).startCommand(0, 3);
        until(() -> PlayingService.currentIndex == 1 && PlayingService.isPlaying);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("artist a - a", card());
        watch.destroy();
    }
}
