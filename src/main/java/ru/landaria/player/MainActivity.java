package ru.landaria.player;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import ru.landaria.player.Activities.ShowCaseDialog;
import ru.landaria.player.Datas.ThemeData;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Datas.lists.ListCallback;
import ru.landaria.player.Datas.lists.Readiness;
import ru.landaria.player.Datas.states.AbsStateData;
import ru.landaria.player.Datas.states.DropboxStateData;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.Datas.states.VkStateData;
import ru.landaria.player.Dialogs.ThemeSelectionListener;
import ru.landaria.player.Fragments.Dropbox.DropboxFoldersFragment;
import ru.landaria.player.Fragments.Dropbox.DropboxPlaylistFragment;
import ru.landaria.player.Fragments.Dropbox.DropboxSavedFragment;
import ru.landaria.player.Fragments.ControlFragment;
import ru.landaria.player.Fragments.MenuFragment;
import ru.landaria.player.Fragments.PlaybackFragment;
import ru.landaria.player.Fragments.QueueFragment;
import ru.landaria.player.Fragments.Vk.MyMusicHostFragment;
import ru.landaria.player.Fragments.Vk.SearchVkFragment;
import ru.landaria.player.Fragments.Vk.TracksVkFragment;
import ru.landaria.player.Fragments.local.FoldersFragment;
import ru.landaria.player.Fragments.local.TracksLocalFragment;
import ru.landaria.player.Helpers.MultipleBroadcastReceiver;
import ru.landaria.player.Services.PlayingService;

/**
 * The launcher: the list area (R.id.content) under the toolbar, the side menu (MenuFragment), and
 * the slide-up playback panel holding the queue panel. The list shown is the last one the user
 * opened; menu items swap it. Its listeners and handlers are the MainActivity$N classes.
 */
public class MainActivity extends AbsMainActivity implements ThemeSelectionListener {
    private static final String LIST_TAG = "listFragment";

    public PlaybackFragment playbackFragment;
    public QueueFragment queueFragment;
    public SlidingUpPanelLayout playBackPanel;
    public SlidingUpPanelLayout queuePanel;
    public View bannerView;
    public ListCallback listCallback;
    public Readiness readiness;
    public boolean fakeProgressShown;

    public final Set<ColorFilterListener> colorFilterListeners = new HashSet<>();
    private final MainActivity$30 showCaseReceiver = new MainActivity$30(this);
    private long updatesPostponedUntil;

    /**
     * Whole days since the app was first opened; the first call stores that moment. The trial
     * counts from it.
     */
    public static int daysSinceFirstOpened() {
        SharedPreferences preferences = App.getPreferences();
        long now = System.currentTimeMillis();
        long firstOpen = preferences.getLong("time_on_first_open", 0);
        if (firstOpen == 0) {
            firstOpen = now;
            preferences.edit().putLong("time_on_first_open", firstOpen).apply();
        }
        return (int) ((now - firstOpen) / (24L * 60 * 60 * 1000));
    }

    /** The average colour of the bitmap's pixels, read from a copy scaled down to 16x16. */
    public static int analyzeColor(Bitmap bitmap) {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 16, 16, true);
        long r = 0, g = 0, b = 0;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int pixel = small.getPixel(x, y);
                r += Color.red(pixel);
                g += Color.green(pixel);
                b += Color.blue(pixel);
            }
        }
        if (small != bitmap)
            small.recycle();
        return Color.rgb((int) (r / 256), (int) (g / 256), (int) (b / 256));
    }

    // ---- Now playing, queue and covers: the playback and queue panels and CoversDialog ----

    /** The compact player (no cover pages): isCompact() is its reverse. */
    public static boolean compactMode;
    /** The cover a page shows while its track has none. */
    public int defaultCoverRes = R.drawable.fallback_cover;

    /** Shows the playback panel while the queue has tracks, or when asked; hides it otherwise. */
    public static void setPlayingVisible(boolean visible, MainActivity activity) {
        if (activity == null || activity.playBackPanel == null)
            return;
        if (visible || PlayingService.playlist.size() > 0)
            activity.playBackPanel.show();
        else
            activity.playBackPanel.hide();
    }

    /** A picture lying in the folder: cover/folder/front/album art first, else any jpg or png. */
    public static String getPicturePathInFolder(String folder) {
        File[] files = new File(folder).listFiles();
        if (files == null)
            return null;
        File any = null;
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (!file.isFile() || !(name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")))
                continue;
            if (name.startsWith("cover") || name.startsWith("folder") || name.startsWith("front") || name.startsWith("albumart"))
                return file.getPath();
            if (any == null)
                any = file;
        }
        return any == null ? null : any.getPath();
    }

    public void togglePlayback() {
        startServiceAction("ru.landaria.player.action.play");
    }

    /** Plays the queue's track at position, starting the service when it is not running yet. */
    public void playTrack(int position) {
        PlayingService service = PlayingService.getInstance();
        if (service != null) {
            service.playTrack(position, 0, true);
        } else {
            PlayingService.currentIndex = position;
            PlayingService.isPlaying = false;
            startServiceAction("ru.landaria.player.action.play");
        }
    }

    /** A page the user moved to in a playback pager: its track plays unless it is the current one. */
    public void changePosition(int position) {
        if (position != PlayingService.currentIndex && position < PlayingService.playlist.size())
            playTrack(position);
    }

    /** A tap on the playing track in a list opens the now-playing panel. */
    public void onCurrentTrackClicked() {
        playBackPanel.expand();
    }

    /** The control pager's page of the playing track takes the cover colour. */
    public void requestTrackInfo(ControlFragment fragment) {
        if (fragment.titleView != null)
            fragment.titleView.setTextColor(AbsMainActivity.currentColor);
    }

    public void reloadPlayer() {
        if (playbackFragment != null) {
            playbackFragment.setPlayingState(PlayingService.isPlaying);
            playbackFragment.onPlayStateChanged(PlayingService.isPlaying);
        }
    }

    /** Called before the queue is edited in place: it no longer matches the list it came from. */
    public void prepareQueueChange() {
        PlayingService.queueModified = true;
    }

    /**
     * After a move or removal in the queue: position is the playing track's new index. When the
     * playing track itself was removed, the track now at its place plays.
     */
    public void onQueueChanged(int position, boolean currentRemoved) {
        PlayingService.currentIndex = Math.max(0, Math.min(position, PlayingService.playlist.size() - 1));
        if (currentRemoved && PlayingService.isPlaying && PlayingService.playlist.size() > 0)
            playTrack(PlayingService.currentIndex);
        onQueueChanged();
    }

    /** Pages, queue rows and lists follow the edited queue. */
    public void onQueueChanged() {
        if (playbackFragment != null) {
            playbackFragment.onPlaybackChanged();
            playbackFragment.refreshPage();
        }
        if (queueFragment != null)
            queueFragment.reload(false, false, false);
        refreshLists();
    }

    /** The queue panel may slide only while the playback panel is open. */
    public void onQueueResumed() {
        queuePanel.setSlidingEnabled(playBackPanel.isExpanded());
    }

    /** The queue becomes a saved playlist: its track menus may not edit it meanwhile. */
    public void beforeStateChange() {
        PlayingService.editingLocked = true;
    }

    public void afterStateChange() {
        PlayingService.editingLocked = false;
        updateMenu();
        refreshLists();
    }

    /** A new cover for a track: the pages and the colours load again. */
    public void updateCover() {
        getImageLoader(this).clearMemoryCache();
        if (playbackFragment != null)
            playbackFragment.onPlaybackChanged();
    }

    /** The activity background behind the lists: the blurred cover, or the theme's picture. */
    public void setBackgroundBitmap(Bitmap bitmap) {
        getWindow().setBackgroundDrawable(new android.graphics.drawable.BitmapDrawable(getResources(), bitmap));
    }

    public void setBackgroundResource(int resId) {
        getWindow().setBackgroundDrawableResource(resId);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        daysSinceFirstOpened();
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        if (menuFragment == null) {
            menuFragment = new MenuFragment();
            playbackFragment = PlaybackFragment.newInstance();
            queueFragment = new QueueFragment();
            fm.beginTransaction()
                    .add(R.id.fragmentMenu, menuFragment, "menuFragment")
                    .add(R.id.fragmentPlayback, playbackFragment, "playbackFragment")
                    .add(R.id.fragmentQueue, queueFragment, "queueFragment")
                    .commit();
        } else {
            playbackFragment = (PlaybackFragment) fm.findFragmentByTag("playbackFragment");
            queueFragment = (QueueFragment) fm.findFragmentByTag("queueFragment");
        }
        playBackPanel = (SlidingUpPanelLayout) findViewById(R.id.slidingPanel);
        queuePanel = (SlidingUpPanelLayout) findViewById(R.id.queuePanel);
        queuePanel.setSlidingEnabled(false);

        IntentFilter showCaseFilter = new IntentFilter("ru.landaria.player.action.FAKE_PROGRESS");
        showCaseFilter.addAction("ru.landaria.player.action.FAKE_TRACKS");
        showCaseFilter.addAction("ru.landaria.player.action.FAKE_AMODE");
        LocalBroadcastManager.getInstance(this).registerReceiver(showCaseReceiver, showCaseFilter);

        if (savedInstanceState == null && !openIntentItem(getIntent()))
            openLastList();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openIntentItem(intent);
    }

    /** A menu item sent from another screen ("…action.menu_item", extra itemId) is opened here. */
    private boolean openIntentItem(Intent intent) {
        if (intent == null || !"ru.landaria.player.action.menu_item".equals(intent.getAction()))
            return false;
        int itemId = intent.getIntExtra("itemId", 0);
        if (itemId == 0)
            return false;
        menuFragment.openMenuItem(itemId, false);
        return true;
    }

    /** Opens the current list of the section the user was in last; MenuFragment does it once its menus are built. */
    private void openLastList() {
        ListSection section = ListSection.loadCurrent();
        int itemId = section == ListSection.VK ? R.id.menuVkCurrent
                : section == ListSection.DROPBOX ? R.id.menuDropboxCurrent : R.id.menuCurrent;
        menuFragment.openMenuItem(itemId, true);
    }

    /** The fragment for a saved VK or Dropbox list (the current list of that section). */
    public Fragment createCurrentFragment(AbsStateData state) {
        ItemList list = state.list;
        if (state instanceof VkStateData) {
            VkStateData vkState = (VkStateData) state;
            if (list == ItemList.MyMusicVk)
                return MyMusicHostFragment.newInstance(vkState);
            if (list == ItemList.SearchVk)
                return SearchVkFragment.newInstance(vkState);
            return TracksVkFragment.newInstance(vkState);
        }
        if (state instanceof DropboxStateData) {
            DropboxStateData dropboxState = (DropboxStateData) state;
            if (list == ItemList.DropboxFolders)
                return DropboxFoldersFragment.newInstance(dropboxState);
            if (list == ItemList.DropboxPlaylist)
                return new DropboxPlaylistFragment();
            return DropboxSavedFragment.newInstance(dropboxState);
        }
        PhoneStateData phoneState = (PhoneStateData) state;
        return list == ItemList.Folders ? FoldersFragment.newInstance(phoneState)
                : TracksLocalFragment.newInstance(phoneState);
    }

    /** List refreshes asked for in the next millis are skipped while a new list fragment comes in. */
    public void postponeUpdates(int millis) {
        updatesPostponedUntil = SystemClock.uptimeMillis() + millis;
    }

    public boolean areUpdatesPostponed() {
        return SystemClock.uptimeMillis() < updatesPostponedUntil;
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentByTag(LIST_TAG);
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack, boolean animate, boolean closeMenu) {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate && !powerSaving)
            transaction.setCustomAnimations(R.anim.list_fade_in, 0);
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.replace(R.id.content, fragment, LIST_TAG).commitAllowingStateLoss();
        if (closeMenu)
            closeMenu(true);
    }

    /** Swaps the list at once, without animation, and shows it. */
    public void replaceFragmentImmediately(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment, LIST_TAG)
                .commitNowAllowingStateLoss();
        closeMenu(false);
    }

    /** Reloads the list on screen, unless a new one is just coming in. */
    public void refreshLists() {
        if (listCallback != null && !areUpdatesPostponed())
            listCallback.onRefresh();
    }

    @Override
    public void refreshCurrentFragment() {
        refreshLists();
    }

    /** A finished download reloads the lists, which may show the new file. */
    @Override
    protected void registerMainReceivers(MultipleBroadcastReceiver receiver) {
        super.registerMainReceivers(receiver);
        receiver.addHandler(new MainActivity$16(this), "ru.landaria.player.action.downloaded");
        // The player's broadcasts: playing state, stream info, track or queue change, new covers.
        receiver.addHandler(new MainActivity$7(this), "ru.landaria.player.action.play")
                .addHandler(new MainActivity$9(this), "ru.landaria.player.action.TrackBuffered")
                .addHandler(new MainActivity$8(this), "ru.landaria.player.action.TrackChanged")
                .addHandler(new MainActivity$10(this), "ru.landaria.player.action.reload_image");
    }

    public void setListCallback(ListCallback callback) {
        listCallback = callback;
    }

    public void setReadiness(Readiness readiness) {
        this.readiness = readiness;
    }

    @Override
    public void attachListener(ColorFilterListener listener) {
        colorFilterListeners.add(listener);
    }

    @Override
    public void detachListener(ColorFilterListener listener) {
        colorFilterListeners.remove(listener);
    }

    @Override
    public void onThemeSelected(ThemeData theme) {
        applyTheme(theme);
    }

    /** A paid skin is applied only after its licence check. */
    @Override
    public void purchaseTheme(ThemeData theme) {
        handler.post(new MainActivity$21(this, theme));
    }

    /** An installed plugin brings its section into the side menu. */
    @Override
    public void onInstalledPluginSelected() {
        menuFragment.rebuildMenu();
    }

    /** The tutorial of the start-up list begins with a pull-to-refresh progress it ends itself. */
    @Override
    public void showShowCaseDialog(ShowCaseDialog.ShowCaseMode mode, int currentToolbarItemCount, boolean hasSearchView) {
        if (!fakeProgressShown && (mode == ShowCaseDialog.ShowCaseMode.StartUpList
                || mode == ShowCaseDialog.ShowCaseMode.StartUpListAndDrag)) {
            fakeProgressShown = true;
            setRefreshing(true);
        }
        super.showShowCaseDialog(mode, currentToolbarItemCount, hasSearchView);
    }

    public int getBannerHeight() {
        return bannerView == null ? 0 : bannerView.getHeight();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showCaseReceiver);
        super.onDestroy();
    }
}
