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

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;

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
import ru.landaria.player.Fragments.MenuFragment;
import ru.landaria.player.Fragments.PlaybackFragment;
import ru.landaria.player.Fragments.QueueFragment;
import ru.landaria.player.Fragments.Vk.MyMusicHostFragment;
import ru.landaria.player.Fragments.Vk.SearchVkFragment;
import ru.landaria.player.Fragments.Vk.TracksVkFragment;
import ru.landaria.player.Fragments.local.FoldersFragment;
import ru.landaria.player.Fragments.local.TracksLocalFragment;
import ru.landaria.player.Helpers.MultipleBroadcastReceiver;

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

    private final Set<ColorFilterListener> colorFilterListeners = new HashSet<>();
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
        playBackPanel.setPanelSlideListener(new MainActivity$33(this));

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

    // What the playback panel's listener (MainActivity$33) reads and calls.
    public float lastSlideOffset;
    public boolean statusBarLightOpen;
    public boolean statusBarLightClosed;
    /** A track page the playback pager is still bringing in; null when there is none. */
    public Future<?> pendingPage;

    /** The opening panel shows the current track's page. */
    public void showDefaultPage() {
        if (playbackFragment != null)
            playbackFragment.refreshPage();
    }

    /** The opening panel waits for the pending page: the pager takes it once it comes. */
    public void showPlayerPage() {
        if (playbackFragment != null)
            playbackFragment.markPageChanged();
    }

    public void hideQueue() {
        queuePanel.collapse();
    }

    /** The side menu can be dragged out only while the playback panel is closed. */
    public void updateSlideOffset(float offset) {
        slidingMenu.setSlidingEnabled(offset == 0);
    }

    /** The closed panel gives the toolbar back to the list. */
    public void updateActionBar() {
        supportInvalidateOptionsMenu();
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
