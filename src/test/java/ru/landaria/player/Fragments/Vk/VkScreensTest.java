package ru.landaria.player.Fragments.Vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.landaria.player.Activities.VkAuthBrowserActivity;
import ru.landaria.player.Activities.VkAuthNativeActivity;
import ru.landaria.player.App;
import ru.landaria.player.Datas.vk.TokenNative;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Dialogs.LyricsDialog;
import ru.landaria.player.Fragments.AbsListFragment;
import ru.landaria.player.Dialogs.ToVkPlaylistDialog;
import ru.landaria.player.Datas.vk.AudioAlbum;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import vkserver.VkServer;

@RunWith(RobolectricTestRunner.class)
public class VkScreensTest {
    private VkServer server;

    @Before
    public void startServer() throws Exception {
        server = new VkServer();
        server.load("{\"users\": [{\"id\": 7, \"first_name\": \"Ann\", \"last_name\": \"Lee\", \"login\": \"ann\", \"password\": \"pw\", \"friends\": [8], \"groups\": [20]}],"
                + "\"audios\": [{\"id\": 1, \"owner_id\": 7, \"artist\": \"Nightwalkers\", \"title\": \"Lanterns\", \"duration\": 200, \"url\": \"http://localhost/1.mp3\", \"lyrics_id\": 3},"
                + "{\"id\": 2, \"owner_id\": 9, \"artist\": \"Harbour\", \"title\": \"Lights\", \"duration\": 100, \"url\": \"http://localhost/2.mp3\"}],"
                + "\"lyrics\": [{\"lyrics_id\": 3, \"text\": \"la la la\"}]}");
        App.getPreferences().edit().putString("vk_api_server", server.getBaseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
        // a tapped track leaves the player's statics set for the next test class
        PlayingService.isPlaying = false;
        PlayingService.playlist = new java.util.ArrayList();
        PlayingService.state = new ru.landaria.player.Datas.states.PhoneStateData(ru.landaria.player.Datas.enums.ItemList.AllTracks, null);
        VkAccount.getInstance().logout(App.getInstance());
    }

    /** Idles the main looper until done answers true, the background work running meanwhile. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.call());
    }

    @Test
    public void loginWithPasswordGivesTokenAndWrongPasswordShowsError() throws Exception {
        final VkAuthNativeActivity activity = Robolectric.buildActivity(VkAuthNativeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.vk_native_auth_login)).setText("ann");
        ((EditText) activity.findViewById(R.id.vk_native_auth_pass)).setText("wrong");
        activity.findViewById(R.id.vk_native_auth_login_btn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Username or password is incorrect", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.vk_native_auth_pass)).setText("pw");
        activity.findViewById(R.id.vk_native_auth_login_btn).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        TokenNative token = shadowOf(activity).getResultIntent().getParcelableExtra("ru.landaria.player.Activities.extra.token");
        assertEquals(7, token.userId);
    }

    /** The app with the VK plugin installed, its side menu built. */
    private static MainActivity startWithVkPlugin() {
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "ru.landaria.plugin.vk";
        shadowOf(App.getInstance().getPackageManager()).installPackage(plugin);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    @Test
    public void cancelledLoginOffersTheBrowserLogin() {
        MainActivity activity = startWithVkPlugin();
        activity.findViewById(R.id.rootVk).findViewById(R.id.linearHeader).performClick();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VkAuthNativeActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        View dialog = activity.menuFragment.getChildFragmentManager().findFragmentByTag("TryAuthDialog").getView();
        dialog.findViewById(R.id.checkAlways).performClick();
        dialog.findViewById(R.id.buttonSure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VkAuthBrowserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(App.getPreferences().getBoolean("loginbrowser", false) && App.getPreferences().getBoolean("tryauthnoask", false));
    }

    /** The app with the VK plugin installed and user 7 signed in, showing the menu item's list. */
    private MainActivity openVk(int menuItem) {
        VkAccount.getInstance().saveCredentials(App.getInstance(), 7, server.signIn(7), "secret7");
        MainActivity activity = startWithVkPlugin();
        activity.menuFragment.openMenuItem(menuItem, true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AbsTracksVkFragment tracksOf(Fragment host) {
        if (host instanceof AbsTracksVkFragment) return (AbsTracksVkFragment) host;
        for (Fragment f : host.getChildFragmentManager().getFragments())
            if (f instanceof AbsTracksVkFragment && f.getUserVisibleHint()) return (AbsTracksVkFragment) f;
        return null;
    }

    @Test
    public void myMusicListsTheServersTracksAndPlaysTheUrl() throws Exception {
        MainActivity activity = openVk(R.id.menuMyMusic);
        final AbsTracksVkFragment tracks = tracksOf(activity.getCurrentFragment());
        waitFor(() -> tracks.listSource != null && tracks.listSource.getCount() == 1);
        ListView list = (ListView) tracks.getView().findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost/1.mp3", ((Audio) PlayingService.playlist.get(PlayingService.currentIndex)).getPath());
        assertEquals(PlayingService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    /** The search screen after the query is typed and sent. */
    private AbsTracksVkFragment search(String query) throws Exception {
        MainActivity activity = openVk(R.id.menuSearchVk);
        final AbsTracksVkFragment tracks = tracksOf(activity.getCurrentFragment());
        EditText edit = (EditText) activity.findViewById(R.id.editSearch);
        edit.setText(query);
        tracks.onEditorAction(edit, EditorInfo.IME_ACTION_SEARCH, null);
        waitFor(() -> tracks.listSource != null && tracks.listSource.getCount() > 0);
        return tracks;
    }

    @Test
    public void searchFindsTracksOnTheServer() throws Exception {
        AbsTracksVkFragment tracks = search("harbour");
        assertEquals(1, tracks.listSource.getCount());
        assertEquals("Lights", tracks.getAudio(0).getTitle());
    }

    @Test
    public void popupLikeAddsAndDislikeDeletes() throws Exception {
        AbsTracksVkFragment found = search("harbour");
        found.createLikeController().onMenuItemSelected(R.id.itemLike, 0);
        waitFor(() -> server.getAudios(7).size() == 2);
        assertEquals("Lights", server.getAudios(7).get(0).getString("title"));

        final AbsTracksVkFragment mine = search("lanterns");
        mine.createLikeController().onMenuItemSelected(R.id.itemDislike, 0);
        waitFor(() -> server.getAudios(7).size() == 1);
        assertEquals("Lights", server.getAudios(7).get(0).getString("title"));
    }

    private static TextView showLyrics(MainActivity activity, Audio audio) throws Exception {
        final LyricsDialog dialog = LyricsDialog.newInstance(audio, 0, false);
        dialog.show(activity.getSupportFragmentManager(), "LyricsDialog");
        waitFor(() -> dialog.getView() != null && dialog.getView().findViewById(R.id.textLyrics) != null);
        return (TextView) dialog.getView().findViewById(R.id.textLyrics);
    }

    @Test
    public void lyricsAreFetchedSavedAndShownAgainOffline() throws Exception {
        MainActivity activity = openVk(R.id.menuMyMusic);
        Audio audio = new Audio("Nightwalkers", "Lanterns", "http://localhost/1.mp3", "");
        assertEquals("la la la", showLyrics(activity, audio).getText().toString());
        assertEquals(1, PlayerDatabase.getInstance().database.query("lyrics_main", null, "image_url = ?",
                new String[]{"Nightwalkers - Lanterns"}, null, null, null).getCount());

        server.stop();
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().findFragmentByTag("LyricsDialog")).commitNow();
        assertEquals("la la la", showLyrics(activity, audio).getText().toString());
    }

    /** Waits for the list's rows and taps the row, as the user does. */
    private static void tap(final AbsListFragment list, final int row) throws Exception {
        waitFor(() -> list.listSource != null && list.listSource.getCount() > row);
        ListView view = (ListView) list.getView().findViewById(android.R.id.list);
        view.performItemClick(view.getChildAt(row), row, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles the screen's track list shows once loaded. */
    private static String titlesOf(MainActivity activity) throws Exception {
        final AbsTracksVkFragment tracks = tracksOf(activity.getCurrentFragment());
        waitFor(() -> tracks.listSource != null && tracks.listSource.getCount() > 0);
        String titles = "";
        for (int i = 0; i < tracks.listSource.getCount(); i++)
            titles += (i == 0 ? "" : ",") + tracks.getAudio(i).getTitle();
        return titles;
    }

    @Test
    public void friendGroupPopularRecommendedAndSavedMusicOpenFromTheMenu() throws Exception {
        server.load("{\"users\": [{\"id\": 8, \"first_name\": \"Bob\", \"last_name\": \"Ray\", \"photo_medium\": \"\"}],"
                + "\"groups\": [{\"id\": 20, \"name\": \"Jazz Club\"}],"
                + "\"audios\": [{\"id\": 5, \"owner_id\": 8, \"artist\": \"Nightwalkers\", \"title\": \"Dawn\", \"genre_id\": 1, \"url\": \"http://localhost/5.mp3\"},"
                + "{\"id\": 6, \"owner_id\": -20, \"artist\": \"Trio\", \"title\": \"Blue\", \"url\": \"http://localhost/6.mp3\"}]}");
        MainActivity activity = openVk(R.id.menuFriends);
        tap((AbsVkFragment) activity.getCurrentFragment(), 0);
        assertEquals("Dawn", titlesOf(activity));
        activity = openVk(R.id.menuGroups);
        tap((AbsVkFragment) activity.getCurrentFragment(), 0);
        assertEquals("Blue", titlesOf(activity));
        activity = openVk(R.id.menuPopular);
        tap((AbsVkFragment) activity.getCurrentFragment(), 0);
        assertEquals("Dawn", titlesOf(activity));
        assertEquals("Dawn", titlesOf(openVk(R.id.menuRecommendedVk)));

        PlayerDatabase.getInstance().saveCachedVk(tracksOf(activity.getCurrentFragment()).getAudio(0),
                ItemList.PopularVk.ordinal(), "Rock", "/sdcard/Dawn.mp3");
        assertEquals("Dawn", titlesOf(openVk(R.id.menuSavedVk)));
    }

    /** Taps the tab of the VK host's strip, as the user does, and gives the page's list. */
    private static AbsVkFragment openTab(MainActivity activity, int tab) {
        Fragment host = activity.getCurrentFragment();
        ((ViewGroup) ((ViewGroup) host.getView().findViewById(R.id.tabs)).getChildAt(0)).getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AbsVkFragment) host.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerTabs + ":" + tab);
    }

    @Test
    public void tabStripShowsThePagesAndOpensTheAlbums() throws Exception {
        server.load("{\"albums\": [{\"id\": 30, \"owner_id\": 7, \"title\": \"Road\"}]}");
        MainActivity activity = openVk(R.id.menuMyMusic);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals("Playlists", ((TextView) tabs.getChildAt(2)).getText().toString());
        final AbsVkFragment albums = openTab(activity, 2);
        waitFor(() -> albums.listSource != null && albums.listSource.getCount() == 1);
        assertEquals("Road", ((AudioAlbum) albums.listSource.getItem(0)).title);
    }

    @Test
    public void libraryEditsReachTheServer() throws Exception {
        server.load("{\"audios\": [{\"id\": 4, \"owner_id\": 7, \"artist\": \"Moth\", \"title\": \"Embers\"}],"
                + "\"albums\": [{\"id\": 30, \"owner_id\": 7, \"title\": \"Road\"}, {\"id\": 31, \"owner_id\": 7, \"title\": \"Old\"}]}");
        MainActivity activity = openVk(R.id.menuMyMusic);
        assertEquals("Lanterns,Embers", titlesOf(activity));
        AbsTracksVkFragment tracks = tracksOf(activity.getCurrentFragment());
        tracks.drop(0, 1);
        waitFor(() -> server.getAudios(7).get(0).getLong("id") == 4);

        // move Lanterns (now second) to the album Road
        tracks.createLikeController().onMenuItemSelected(R.id.itemToPlaylist, 1);
        shadowOf(Looper.getMainLooper()).idle();
        final ToVkPlaylistDialog dialog = (ToVkPlaylistDialog) activity.getSupportFragmentManager().findFragmentByTag("ToVkPlaylistDialog");
        final ListView albumList = (ListView) dialog.getView().findViewById(R.id.listDialogFromPlay);
        waitFor(() -> albumList.getAdapter() != null);
        albumList.performItemClick(null, 0, 0);
        waitFor(() -> server.getAudios(7).get(1).optLong("album_id") == 30);

        final PlaylistsVkFragment albums = (PlaylistsVkFragment) openTab(activity, 2);
        waitFor(() -> albums.listSource != null && albums.listSource.getCount() == 2);
        albums.updateSearchBarLayout().onMenuItemSelected(R.id.itemEditAlbum, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View rename = activity.getSupportFragmentManager().findFragmentByTag("tag_edit").getView();
        ((EditText) rename.findViewById(R.id.editNewPlaylist)).setText("Highway");
        rename.findViewById(R.id.buttonSaveNewDialog).performClick();
        waitFor(() -> server.getAlbums(7).get(0).getString("title").equals("Highway"));

        albums.updateSearchBarLayout().onMenuItemSelected(R.id.itemDeleteList, 1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().findFragmentByTag("SureDialog").getView().findViewById(R.id.buttonSure).performClick();
        waitFor(() -> server.getAlbums(7).size() == 1 && albums.listSource.getCount() == 1); // the row goes once the server answers
    }

    /** Types name into the open new-album dialog and saves it. */
    private static void nameAlbum(MainActivity activity, String tag, String name) {
        View dialog = activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
        ((EditText) dialog.findViewById(R.id.editNewPlaylist)).setText(name);
        dialog.findViewById(R.id.buttonSaveNewDialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newAlbumsAreMadeFromThePlaylistsTabAndTheToAlbumDialog() throws Exception {
        server.load("{\"albums\": [{\"id\": 30, \"owner_id\": 7, \"title\": \"Road\"}]}");
        MainActivity activity = openVk(R.id.menuMyMusic);
        final PlaylistsVkFragment albums = (PlaylistsVkFragment) openTab(activity, 2);
        waitFor(() -> albums.listSource != null && albums.listSource.getCount() == 1);
        shadowOf(activity).clickMenuItem(R.id.itemNewPlaylist);
        shadowOf(Looper.getMainLooper()).idle();
        nameAlbum(activity, "tag_create", "Road");
        assertEquals("already exist", ((TextView) activity.getSupportFragmentManager().findFragmentByTag("tag_create")
                .getView().findViewById(R.id.textDialogWrongName)).getText().toString());
        nameAlbum(activity, "tag_create", "Trips");
        waitFor(() -> albums.listSource.getCount() == 2);
        assertEquals("Trips", ((AudioAlbum) albums.listSource.getItem(0)).title);
        assertEquals("Trips", server.getAlbums(7).get(0).getString("title"));

        activity = openVk(R.id.menuMyMusic);
        titlesOf(activity);
        tracksOf(activity.getCurrentFragment()).createLikeController().onMenuItemSelected(R.id.itemToPlaylist, 0);
        shadowOf(Looper.getMainLooper()).idle();
        final ToVkPlaylistDialog dialog = (ToVkPlaylistDialog) activity.getSupportFragmentManager().findFragmentByTag("ToVkPlaylistDialog");
        waitFor(() -> ((ListView) dialog.getView().findViewById(R.id.listDialogFromPlay)).getAdapter() != null);
        dialog.getView().findViewById(R.id.buttonCreateNew).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        nameAlbum(activity, "NewPlaylistDialog", "Beach");
        waitFor(() -> server.getAlbums(7).size() == 3);
        assertEquals("Beach", server.getAlbums(7).get(0).getString("title"));
        long beach = server.getAlbums(7).get(0).getLong("id");
        waitFor(() -> server.getAudios(7).get(0).optLong("album_id") == beach);

        // a rename and a delete made while a search shows one album reach the full list
        final PlaylistsVkFragment mine = (PlaylistsVkFragment) openTab(activity, 2);
        waitFor(() -> mine.listSource != null && mine.listSource.getCount() >= 2);
        shadowOf(activity).clickMenuItem(R.id.itemSearch);
        EditText search = (EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.editSearch);
        search.setText("trips");
        mine.updateSearchBarLayout().onMenuItemSelected(R.id.itemEditAlbum, 0);
        shadowOf(Looper.getMainLooper()).idle();
        nameAlbum(activity, "tag_edit", "Tour");
        waitFor(() -> "Tour".equals(((AudioAlbum) mine.listSource.getItem(0)).title));
        search.setText("road");
        mine.updateSearchBarLayout().onMenuItemSelected(R.id.itemDeleteList, 0);
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().findFragmentByTag("SureDialog").getView().findViewById(R.id.buttonSure).performClick();
        waitFor(() -> server.getAlbums(7).size() == 2 && mine.listSource.getCount() == 0);
        search.setText("");
        String titles = "";
        for (int i = 0; i < mine.listSource.getCount(); i++)
            titles += ((AudioAlbum) mine.listSource.getItem(i)).title + ",";
        assertTrue(titles, titles.contains("Tour,") && !titles.contains("Trips") && !titles.contains("Road"));
    }

    @Test
    public void aGroupsPlaylistsTabListsItsAlbumsAndOpensTheirTracks() throws Exception {
        server.load("{\"groups\": [{\"id\": 20, \"name\": \"Jazz Club\"}], \"albums\": [{\"id\": 40, \"owner_id\": -20, \"title\": \"Live\"}],"
                + "\"audios\": [{\"id\": 6, \"owner_id\": -20, \"artist\": \"Trio\", \"title\": \"Blue\", \"album_id\": 40},"
                + "{\"id\": 8, \"owner_id\": -20, \"artist\": \"Trio\", \"title\": \"Green\"}]}");
        MainActivity activity = openVk(R.id.menuGroups);
        tap((AbsVkFragment) activity.getCurrentFragment(), 0);
        AbsVkFragment albums = openTab(activity, 2);
        tap(albums, 0);
        assertEquals("Blue", titlesOf(activity));
    }
}
