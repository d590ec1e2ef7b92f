package ru.landaria.player.Apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.VkStateData;
import ru.landaria.player.Datas.vk.AudioAlbum;
import ru.landaria.player.Datas.vk.Group;
import ru.landaria.player.Datas.vk.TokenNative;
import ru.landaria.player.Datas.vk.User;
import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Tasks.VkStateLoader;
import vkserver.VkServer;

/** The VK jobs against the stand-in server: sign-in, lists, library editing, search, lyrics. */
@RunWith(RobolectricTestRunner.class)
public class VkApiTest {
    private static final String DATA = "{\"users\": ["
            + "{\"id\": 1, \"first_name\": \"Ann\", \"last_name\": \"Lee\", \"photo_medium\": \"\", \"login\": \"ann\", \"password\": \"pw\", \"friends\": [2], \"groups\": [10]},"
            + "{\"id\": 2, \"first_name\": \"Bob\", \"last_name\": \"Roe\", \"photo_medium\": \"\", \"login\": \"bob\", \"password\": \"pw\", \"code\": \"123\"}],"
            + "\"groups\": [{\"id\": 10, \"name\": \"Rock &amp; Roll\", \"screen_name\": \"rnr\"}, {\"id\": 11, \"name\": \"Landaria\", \"screen_name\": \"landaria\"}],"
            + "\"audios\": [{\"id\": 1, \"owner_id\": 1, \"artist\": \"Queen\", \"title\": \"Bohemian Rhapsody\", \"duration\": 355, \"url\": \"http://localhost/1.mp3\", \"lyrics_id\": 7},"
            + "{\"id\": 2, \"owner_id\": 1, \"artist\": \"Muse\", \"title\": \"Uprising\", \"duration\": 300, \"url\": \"http://localhost/2.mp3\", \"album_id\": 5},"
            + "{\"id\": 3, \"owner_id\": 2, \"artist\": \"Queen\", \"title\": \"Innuendo\", \"duration\": 390, \"url\": \"http://localhost/3.mp3\"}],"
            + "\"albums\": [{\"id\": 5, \"owner_id\": 1, \"title\": \"Best\"}],"
            + "\"lyrics\": [{\"lyrics_id\": 7, \"text\": \"Is this the real life\"}]}";

    private VkServer server;

    @Before
    public void setUp() throws Exception {
        server = new VkServer();
        server.load(DATA);
        App.getPreferences().edit().putString("vk_api_server", server.getBaseUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn() throws Exception {
        TokenNative token = VkApi.getInstance().loginNative("ann", "pw", null);
        VkAccount.getInstance().saveCredentials(RuntimeEnvironment.getApplication(), token.userId, token.accessToken, token.secret);
    }

    @Test
    public void loginRefusesAWrongPasswordAndAsksForTheSecondStep() throws Exception {
        try {
            VkApi.getInstance().loginNative("ann", "wrong", null);
            fail();
        } catch (IOException e) {
            assertEquals("Username or password is incorrect", e.getMessage());
        }
        final List<ValidationErrorData> heard = new ArrayList<>();
        ApiCallback listener = new ApiCallback() {
            public void onResult(long queueId, String method, Params params) {
            }

            public void onValidationError(ValidationErrorData errorData) {
                heard.add(errorData);
            }

            public void onFinished() {
            }
        };
        VkApi.getInstance().addListener(listener);
        assertEquals(null, VkApi.getInstance().loginNative("bob", "pw", null));
        VkApi.getInstance().removeListener(listener);
        assertEquals("2fa_app", heard.get(0).validationType);
        assertEquals(2, VkApi.getInstance().loginNative("bob", "pw", "123").userId);
        signIn();
        assertTrue(VkAccount.getInstance().isLoggedIn());
    }

    @Test
    public void myMusicFriendsAndGroupsComeFromTheServer() throws Exception {
        signIn();
        ArrayList music = VkStateLoader.fetchItems(new VkStateData(ItemList.MyMusicVk));
        assertEquals(2, music.size());
        assertEquals("Bohemian Rhapsody", ((Audio) music.get(0)).getTitle());
        assertEquals("Bob", ((User) VkApi.getInstance().getFriends(1).get(0)).first_name);
        assertEquals("Rock & Roll", ((Group) VkApi.getInstance().getGroups(1, 100).get(0)).name);
        assertEquals(1, VkApi.getInstance().getAudios(1L, 5L, 100, false).size());
    }

    @Test
    public void libraryEditsChangeTheServersLists() throws Exception {
        signIn();
        VkApi api = VkApi.getInstance();
        long added = api.addAudio(3L, 2L);
        assertEquals(3, server.getAudios(1).size());
        assertTrue(api.reorderAudio(-1L, 2L, added));
        assertEquals(added, server.getAudios(1).get(2).getLong("id"));
        assertTrue(api.deleteAudio(added, 1));
        assertTrue(api.editAlbum("Top", 5));
        assertEquals("Top", ((AudioAlbum) api.getAudioAlbums(1, 100, false).get(0)).title);
        assertTrue(api.deleteAlbum(5L));
        assertEquals(0, api.getAudioAlbums(1, 100, false).size());
        api.joinGroup();
        assertEquals(2, api.getGroups(1, 100).size());
    }

    @Test
    public void contestRepostCountsOncePinnedAndMembershipFollowsTheJoin() throws Exception {
        server.load("{\"wall\": [{\"owner_id\": -65991250, \"id\": 17356}]}");
        signIn();
        VkApi api = VkApi.getInstance();
        assertEquals(0, api.findContestPost(1, false));
        int post = api.repost(VkApi.CONTEST_POST);
        assertEquals(0, api.findContestPost(1, true));
        assertEquals(1, api.pinPost(post, 1));
        assertEquals(post, api.findContestPost(1, true));
        assertFalse(api.isGroupMember());
        api.joinGroup();
        assertTrue(api.isGroupMember());
    }

    @Test
    public void searchFindsTracksAndLyricsAreKeptOffline() throws Exception {
        signIn();
        assertEquals(2, VkApi.getInstance().searchAudio("queen").size());
        Map<Audio, String> lyrics = VkApi.getInstance().searchLyrics("bohemian");
        assertEquals("Is this the real life", lyrics.values().iterator().next());
        PlayerDatabase.getInstance().saveLyrics(lyrics, "bohemian");
        server.stop();
        android.database.Cursor c = PlayerDatabase.getInstance().database.query("lyrics_main", null, "image_url = ?",
                new String[]{"bohemian"}, null, null, null);
        assertTrue(c.moveToFirst());
        Map saved = PlayerDatabase.getInstance().getLyrics(c.getLong(0));
        c.close();
        assertEquals("Is this the real life", saved.values().iterator().next());
        server = new VkServer();
    }
}
