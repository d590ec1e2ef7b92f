package ru.landaria.player.Services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import dropboxserver.DropboxServer;
import ru.landaria.player.App;
import ru.landaria.player.Datas.AudioDropBox;
import ru.landaria.player.Datas.AudioVk;
import ru.landaria.player.Datas.DownloadData;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Dialogs.PreDownloadDialog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.utils.TrackFiles;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Thread.sleep(20);
        }
    }

    @Test
    public void dropboxTrackIsDownloadedAndPlayedFromTheNotification() throws Exception {
        File music = dir.newFolder("dropbox", "Music");
        byte[] bytes = new byte[40000];
        bytes[123] = 7;
        Files.write(new File(music, "song.mp3").toPath(), bytes);
        File downloads = dir.newFolder("downloads");
        DropboxServer server = new DropboxServer(music.getParentFile());
        App.getPreferences().edit().putString("dropbox_server", server.getBaseUrl())
                .putString("dropboxfoldertracks_download", downloads.getPath()).commit();
        AudioDropBox track = new AudioDropBox("Song", "Album", "Artist", "/Music/song.mp3");
        track.setDropboxPath("/Music/song.mp3");
        AudioDropBox renamed = new AudioDropBox("Song", "Renamed", "Artist", "/Music/song.mp3");
        renamed.setDropboxPath("/Music/song.mp3");
        // equal by path, so of one hash; an intent carrying it holds no file descriptor
        assertEquals(track, renamed);
        assertEquals(track.hashCode(), renamed.hashCode());
        assertFalse(new Intent().putExtra("track", (android.os.Parcelable) track).hasFileDescriptors());
        // a stream kept while it plays is named by artist and title, however short
        AudioDropBox shortName = new AudioDropBox("Ab", "Cd", "Album", "/Music/cd.mp3");
        shortName.setDropboxPath("/Music/cd.mp3");
        assertEquals("Ab - Cd.mp3", TrackFiles.buildTrackFileName(shortName, false));
        // the row the folder scan leaves for a Dropbox file not stored on the phone
        ContentValues row = new ContentValues();
        row.put("_data", "/Music/song.mp3");
        row.put("parent", "/Music");
        row.put("type", 2);
        PlayerDatabase.getInstance().database.insert("dropbox_folders", null, row);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(activity).clearStartedServices();
            PreDownloadDialog.newInstance(track, 2).show(activity.getSupportFragmentManager(), "pre");
            shadowOf(Looper.getMainLooper()).idle();
            activity.getSupportFragmentManager().findFragmentByTag("pre").getView()
                    .findViewById(R.id.buttonDownload).performClick();
            final Intent[] start = new Intent[1];
            idleUntil(() -> (start[0] = shadowOf(activity.getApplication()).getNextStartedService()) != null
                    && DownloadingService.class.getName().equals(start[0].getComponent().getClassName()));
            ServiceController<DownloadingService> service = Robolectric.buildService(DownloadingService.class, start[0]).create();
            service.startCommand(0, 1);
            assertEquals(972, shadowOf(service.get()).getLastForegroundNotificationId());

            File saved = new File(downloads, "Music/song.mp3");
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // the progress notification is ongoing; the completed one replaces it
            idleUntil(() -> shadowOf(manager).getNotification(972) != null
                    && (shadowOf(manager).getNotification(972).flags & Notification.FLAG_ONGOING_EVENT) == 0);
            assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
            assertEquals(saved.getPath(), PlayerDatabase.getInstance().getDropboxLocalUrl("/Music/song.mp3"));

            Notification done = shadowOf(manager).getNotification(972);
            Intent play = shadowOf(done.contentIntent).getSavedIntent();
            assertEquals("ru.landaria.player.action.play_saved", play.getAction());
            // offline, so the player page looks for no cover in the background after the test
            shadowOf((android.net.ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            Robolectric.buildActivity(MainActivity.class, play).setup();
            assertEquals(track, PlayingService.getCurrentAudio());

            // the track has its copy now: a second download has nothing to do, after the dialog closed
            PreDownloadDialog.newInstance(track, 2).show(activity.getSupportFragmentManager(), "again");
            shadowOf(Looper.getMainLooper()).idle();
            ShadowToast.reset();
            activity.getSupportFragmentManager().findFragmentByTag("again").getView()
                    .findViewById(R.id.buttonDownload).performClick();
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(activity.getString(R.string.error_nothing_to_download), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
            // the player's state is static: the next tests start stopped
            PlayingService.isPlaying = false;
            PlayingService.playlist = new java.util.ArrayList();
        }
    }

    @Test
    public void vkTrackIsCachedWithItsTagsAndTheNotificationShowsTheDownloads() throws Exception {
        File files = dir.newFolder("vk");
        byte[] mp3 = new byte[417 * 2000]; // silent MPEG frames
        for (int i = 0; i < mp3.length; i += 417) {
            mp3[i] = (byte) 0xFF;
            mp3[i + 1] = (byte) 0xFB;
            mp3[i + 2] = (byte) 0x90;
            mp3[i + 3] = 0x64;
        }
        // the file server stand-in serves the track's url, as VK's content servers would
        DropboxServer server = new DropboxServer(files);
        App.getPreferences().edit().putString("foldertracks", dir.newFolder("cache").getPath()).commit();
        AudioVk track = AudioVk.fromJson(new JSONObject("{\"id\": 1, \"owner_id\": 7, \"artist\": \"Harbour\", "
                + "\"title\": \"Lights\", \"url\": \"" + server.getBaseUrl() + "files?path=/7_1.mp3\"}"));
        try {
            // what the track popup's download item sends
            Intent download = new Intent("act_download_one")
                    .putExtra("download", new DownloadData(track, true, ItemList.SavedVk.ordinal(), null));
            DownloadingService service = Robolectric.buildService(DownloadingService.class).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), DownloadingService.class), service.onBind(null));
            service.onStartCommand(download, 0, 1);
            Intent view = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
            DownloadData loading = (DownloadData) service.getDownloads().get(0);
            idleUntil(() -> loading.state == 3); // the server has no such file yet

            MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = activity.getSupportFragmentManager().findFragmentByTag("DownloadingDialog").getView().findViewById(R.id.listView);
            assertEquals("Harbour - Lights", ((TextView) list.getChildAt(0).findViewById(R.id.textName)).getText().toString());
            assertEquals("0%", ((TextView) list.getChildAt(0).findViewById(R.id.textProgress)).getText().toString());
            assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.textError).getVisibility());

            Files.write(new File(files, "7_1.mp3").toPath(), mp3);
            list.getChildAt(0).findViewById(R.id.imageState).performClick(); // tries again
            idleUntil(() -> PlayerDatabase.getInstance().getCachedPath(track) != null);
            Tag tags = AudioFileIO.readMagic(new File(PlayerDatabase.getInstance().getCachedPath(track))).getTag();
            assertEquals("Lights", tags.getFirst(FieldKey.TITLE));
            assertEquals("Harbour", tags.getFirst(FieldKey.ARTIST));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aCachedVkTrackPlaysFromItsFileNotItsUrl() throws Exception {
        File wav = dir.newFile("7_2.wav");
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(new byte[48000]),
                new javax.sound.sampled.AudioFormat(8000, 16, 1, true, false), 24000), javax.sound.sampled.AudioFileFormat.Type.WAVE, wav);
        // no server serves the url (the BASS stand-in streams nothing): only the cached copy can play
        AudioVk track = AudioVk.fromJson(new JSONObject("{\"id\": 2, \"owner_id\": 7, \"artist\": \"Harbour\", "
                + "\"title\": \"Fog\", \"url\": \"http://localhost/7_2.mp3\"}"));
        PlayerDatabase.getInstance().saveCachedVk(track, ItemList.SavedVk.ordinal(), "", wav.getPath());
        ServiceController<PlayingService> service = Robolectric.buildService(PlayingService.class).create();
        try {
            PlayingService.setPlaylist(new java.util.ArrayList(java.util.Collections.singletonList(track)), 0);
            service.withIntent(new Intent("ru.landaria.player.action.play")).startCommand(0, 1);
            idleUntil(() -> service.get().isPrepared);
            assertEquals(3, PlayingService.bassPlayer.getDuration());
        } finally {
            service.destroy();
            PlayingService.isPlaying = false;
            PlayingService.playlist = new java.util.ArrayList();
        }
    }
}
