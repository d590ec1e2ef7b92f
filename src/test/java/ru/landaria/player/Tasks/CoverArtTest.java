package ru.landaria.player.Tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import coverserver.CoverServer;
import ru.landaria.player.App;
import ru.landaria.player.Apis.CoverApi;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.utils.AlbumArtLoader;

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
}
