package ru.landaria.player.Tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;

import coverserver.CoverServer;
import ru.landaria.player.App;
import ru.landaria.player.Apis.CoverApi;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Dialogs.CoversDialog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.utils.AlbumArtLoader;
import ru.landaria.player.utils.IntentUtils;

@RunWith(RobolectricTestRunner.class)
public class CoverArtTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void folderPictureThenSearchedCoverIsDownloaded() throws Exception {
        File album = folder.newFolder("album");
        File picture = new File(album, "cover.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        Audio track = new Audio("Nightwalkers", "Lanterns", new File(album, "01.mp3").getPath(), "Harbour Lights");
        assertEquals(picture.getPath(), AlbumArtLoader.getAlbumArtPath(track));

        CoverServer server = new CoverServer();
        byte[] cover = {9, 8, 7, 6};
        server.addPicture("Nightwalkers - Harbour Lights.jpg", cover);
        server.addPicture("Someone Else - Other.jpg", new byte[]{5});
        App.getPreferences().edit().putString("cover_server", server.getBaseUrl())
                .putString("folderalbumart", folder.newFolder("covers").getPath()).commit();
        try {
            String[] thumbs = CoverApi.searchCovers("harbour lights");
            assertEquals(1, thumbs.length);
            assertEquals(server.getBaseUrl() + "full/Nightwalkers%20-%20Harbour%20Lights.jpg", CoverApi.loadImage(thumbs[0]));

            String path = new CoverDownloadTask(track).download();
            assertArrayEquals(cover, Files.readAllBytes(new File(path).toPath()));
            assertEquals(path, PlayerDatabase.getInstance().getImagePath(PlayerDatabase.getImageKey(track)));
            assertEquals(path, AlbumArtLoader.getAlbumArtPath(track));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aTrackWithoutACoverShowsTheDefaultOneAfterOneSearch() throws Exception {
        final AtomicInteger searches = new AtomicInteger();
        CoverServer server = new CoverServer() {
            @Override
            protected void handle(HttpExchange exchange) throws IOException {
                searches.incrementAndGet();
                super.handle(exchange);
            }
        };
        App.getPreferences().edit().putString("cover_server", server.getBaseUrl()).commit();
        try {
            ArrayList<Audio> tracks = new ArrayList<>();
            tracks.add(new Audio("Nobody", "Unknown", new File(folder.newFolder("album"), "01.mp3").getPath(), "Nothing"));
            PlayingService.setPlaylist(tracks, 0);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int i = 0, after = 0; i < 600 && after < 100; i++) { // a second after the first search, for any other
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(10);
                if (searches.get() > 0)
                    after++;
            }
            assertEquals(1, searches.get());
            ImageView cover = (ImageView) activity.playbackFragment.getView().findViewById(R.id.imageAlbum);
            assertEquals(R.drawable.fallback_cover, shadowOf(cover.getDrawable()).getCreatedFromResId());
        } finally {
            server.stop();
        }
    }

    /** The dialog as a track's popup menu opens it. */
    private static View openCovers(MainActivity activity, Audio track) {
        CoversDialog dialog = CoversDialog.newInstance(track, 0);
        dialog.show(activity.getSupportFragmentManager(), "CoversDialog");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getView();
    }

    @Test
    public void foundCoversShowAtATappableSize() throws Exception {
        CoverServer server = new CoverServer();
        server.addPicture("Nightwalkers - Harbour Lights.jpg", new byte[]{9, 8, 7});
        App.getPreferences().edit().putString("cover_server", server.getBaseUrl()).commit();
        try {
            Audio track = new Audio("Nightwalkers", "Lanterns", new File(folder.newFolder("album"), "01.mp3").getPath(), "Harbour Lights");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View dialog = openCovers(activity, track);
            for (int i = 0; i < 50 && ((ViewGroup) dialog.findViewById(R.id.grid)).getChildCount() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(10);
            }
            View cell = ((ViewGroup) dialog.findViewById(R.id.grid)).getChildAt(0);
            assertTrue(cell.getLayoutParams().width >= 48 * activity.getResources().getDisplayMetrics().density);
        } finally {
            server.stop();
        }
    }

    @Test
    public void galleryPictureBecomesTheCoverAndTrashRemovesIt() throws Exception {
        final File picture = folder.newFile("picked.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        Audio track = new Audio("Nightwalkers", "Lanterns", new File(folder.newFolder("album"), "01.mp3").getPath(), "Harbour Lights");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(IntentUtils.buildImagePickIntent(), gallery);
        Uri picked = Uri.parse("content://gallery/images/1");
        shadowOf(activity.getContentResolver()).setCursor(picked, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return picture.getPath(); }
            public void close() { }
        });

        openCovers(activity, track).findViewById(R.id.buttonFromGallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(picture.getPath(), AlbumArtLoader.getAlbumArtPath(track));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CoversDialog"));

        openCovers(activity, track).findViewById(R.id.imageTrash).performClick();
        assertEquals("deleted_image_path", AlbumArtLoader.getAlbumArtPath(track));
        assertTrue(picture.exists()); // a picture picked from the gallery is never deleted
    }
}
