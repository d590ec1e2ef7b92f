package ru.landaria.player.Services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import dropboxserver.DropboxServer;
import ru.landaria.player.App;
import ru.landaria.player.Datas.AudioDropBox;
import ru.landaria.player.Dialogs.PreDownloadDialog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;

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
        } finally {
            server.stop();
            // the player's state is static: the next tests start stopped
            PlayingService.isPlaying = false;
            PlayingService.playlist = new java.util.ArrayList();
        }
    }
}
