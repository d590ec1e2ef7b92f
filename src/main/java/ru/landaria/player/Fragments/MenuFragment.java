/*
 * Builds and runs the side navigation menu, which holds up to three collapsible sections (phone
 * library, VK, Dropbox) plus fixed settings and equalizer rows. A boolean[3] from
 * MenuItemsPrefDialog decides which sections exist; each one is a CompoundMainMenu added to
 * rootLayout, and a null field means that section is absent. Clicks go through onClick to
 * openMenuItem, which maps a view id to a MenuItem and a new content Fragment and hands that
 * Fragment to MainActivity. VK sign-in uses startActivityForResult with request codes 777, 888 and
 * 999; onActivityResult extracts the token, and onVkAuthSuccess saves it and loads the profile in
 * the background. Menus are built 750 ms after onActivityCreated, so ids clicked earlier wait in
 * pendingIndex, and every runnable posted to handler is cancelled in onDestroyView.
 */
package ru.landaria.player.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.App;
import ru.landaria.player.ColorFilterListener;
import ru.landaria.player.R;
import ru.landaria.player.Activities.EqualizerActivity;
import ru.landaria.player.Activities.PrefActivity;
import ru.landaria.player.Activities.VkAuthBrowserActivity;
import ru.landaria.player.Activities.VkAuthNativeActivity;
import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Datas.BoxAccount;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Datas.enums.MenuItem;
import ru.landaria.player.Datas.enums.ResolvedLicense;
import ru.landaria.player.Datas.states.DropboxStateData;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.Datas.states.VkStateData;
import ru.landaria.player.Datas.vk.AudioAlbum;
import ru.landaria.player.Datas.vk.Group;
import ru.landaria.player.Datas.vk.TokenNative;
import ru.landaria.player.Datas.vk.User;
import ru.landaria.player.Datas.vk.UserCredentialsData;
import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.Dialogs.BaseBoundKeyDialog;
import ru.landaria.player.Dialogs.BuyDialog;
import ru.landaria.player.Dialogs.MenuItemsPrefDialog;
import ru.landaria.player.Dialogs.PluginsDialog;
import ru.landaria.player.Dialogs.ThemeBoundKeyDialog;
import ru.landaria.player.Dialogs.TryAuthDialog;
import ru.landaria.player.Fragments.Dropbox.DropboxFoldersFragment;
import ru.landaria.player.Fragments.Dropbox.DropboxPlaylistFragment;
import ru.landaria.player.Fragments.Dropbox.DropboxSavedFragment;
import ru.landaria.player.Fragments.Vk.FriendsVkFragment;
import ru.landaria.player.Fragments.Vk.GroupsVkFragment;
import ru.landaria.player.Fragments.Vk.MyMusicHostFragment;
import ru.landaria.player.Fragments.Vk.PopularsVkFragment;
import ru.landaria.player.Fragments.Vk.SearchVkFragment;
import ru.landaria.player.Fragments.Vk.TracksVkFragment;
import ru.landaria.player.Fragments.local.AlbumFragment;
import ru.landaria.player.Fragments.local.ArtistFragment;
import ru.landaria.player.Fragments.local.FoldersFragment;
import ru.landaria.player.Fragments.local.GenresFragment;
import ru.landaria.player.Fragments.local.PlaylistFragment;
import ru.landaria.player.Fragments.local.TracksLocalFragment;
import ru.landaria.player.Helpers.ObjectFileStore;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.analytics.events.CampaignEvent;
import ru.landaria.player.MainActivity;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.TaskListener;
import ru.landaria.player.utils.BackgroundRunner;
import ru.landaria.player.utils.IntentUtils;
import ru.landaria.player.utils.PackageUtils;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.StringUtils;
import ru.landaria.player.utils.PlayerUtils;
import ru.landaria.player.utils.ViewUtils;
import ru.landaria.player.Views.Compound.CompoundExpandable;
import ru.landaria.player.Views.Compound.CompoundMainMenu;
import ru.landaria.player.Views.Compound.CompoundMenuItem;
import ru.landaria.player.Views.Compound.ExpandableFilter;

public class MenuFragment extends BaseFragment implements View.OnClickListener, ColorFilterListener {
    /**
     * The highlighted menu entry. onSaveInstanceState saves it by ordinal and onActivityCreated
     * reads it back through MenuItem.values(), so reordering the enum changes what a saved state
     * restores.
     */
    MenuItem selectedItem;
    /**
     * The phone section, or null while it is not built or has been removed. The null checks on the
     * three section fields are how the whole class tells which sections are present.
     */
    CompoundMainMenu phoneMenu;
    CompoundMainMenu vkMenu;
    CompoundMainMenu dropboxMenu;
    /**
     * View id of an item opened before any section existed. Zero means none, which works because
     * resource ids are never 0. buildMenus replays it once and then resets it.
     */
    int pendingIndex;
    /**
     * Height in dp used for both trialSpacer and spaceView while the trial banner is shown. It is
     * read each time showTrial runs.
     */
    public static int trialSpacing = 15;

    /**
     * Runs the delayed build, reselect, cache-import and drawer-close runnables. onDestroyView
     * clears all of them with removeCallbacksAndMessages(null), so none of them fire against a
     * destroyed view.
     */
    private final Handler handler = new Handler();
    private ScrollView scrollView;
    private LinearLayout rootLayout;
    /**
     * Scroll edge drawables cached by applyEdgeColorFilter on API levels below 21. A non-null
     * bottomGlow marks the cache as filled.
     */
    private Drawable topEdge, topGlow, bottomEdge, bottomGlow;
    /**
     * Optional callback. It is told about data changes after a VK login and about name changes
     * after the profile loads.
     */
    PlaybackCallback listener;
    /**
     * spaceView comes from the layout. trialView and trialSpacer exist only while the trial banner
     * is shown, and hideTrial sets them back to null.
     */
    private View spaceView, trialView, trialSpacer;
    private CompoundMenuItem equalizerItem;
    private View settingsItem;
    /**
     * Optional header placed at index 0 of rootLayout. While it exists, getInsertIndex shifts
     * every section down by one slot.
     */
    private View countPanel;
    private boolean trialShown = false;

    public MenuItem getSelectedItem() {
        return selectedItem;
    }

    public void setListener(PlaybackCallback listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.menu;
    }

    /**
     * Decides whether a tap on a section header is accepted, and the boolean is returned to
     * CompoundExpandable. The phone header is accepted only when the phone section is alone. The
     * Dropbox header is accepted with no access token or when it is alone. The VK header starts
     * native login and returns true when signed out; otherwise it is accepted only when alone.
     * Example: phone and VK built, VK signed in, tap rootVk → dropboxMenu is null but phoneMenu is
     * not → false. Any other id throws IllegalArgumentException.
     */
    private final ExpandableFilter expandableListener = new ExpandableFilter() {
        @Override
        public boolean accepts(CompoundExpandable compoundExpandable) {
            switch (compoundExpandable.getId()) {
                case R.id.rootDropbox:
                    return !BoxAccount.getInstance().hasAccessToken() || (vkMenu == null && phoneMenu == null);
                case R.id.rootPhone:
                    return !(vkMenu != null || dropboxMenu != null);
                case R.id.rootVk:
                    if (!VkAccount.getInstance().isLoggedIn()) {
                        loginVkNative();
                        return true;
                    }
                    return !((dropboxMenu != null || phoneMenu != null));
            }

            throw new IllegalArgumentException();
        }
    };

    /**
     * Outside MainActivity, the equalizer and settings rows open their own activity, or only close
     * the menu if that entry is already selected. Every other row relaunches MainActivity with the
     * menu_item action and the id in the itemId extra, and MainActivity opens the entry there.
     * Inside MainActivity the id goes straight to openMenuItem without immediate replacement.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        AbsMainActivity activity = getPlayerActivity();

        if (!(activity instanceof MainActivity)) {
            if (id == R.id.menuEqualizer) {
                if (selectedItem != MenuItem.Equalizer) {
                    activity.startActivityWithAnimation(EqualizerActivity.class);
                    scheduleDrawerClose();
                } else {
                    getPlayerActivity().closeMenu(true);
                }
            } else if (id == R.id.menuSettings) {
                if (selectedItem != MenuItem.Settings) {
                    activity.startActivityWithAnimation(PrefActivity.class);
                    scheduleDrawerClose();
                } else {
                    getPlayerActivity().closeMenu(true);
                }
            } else {
                // Highlights the tapped row at once, since the content switch happens later in
                // MainActivity and selectedItem is not changed here.
                v.setSelected(true);
                Intent intent = new Intent(activity, MainActivity.class);
                intent.setAction("ru.landaria.player.action.menu_item");
                intent.putExtra("itemId", id);
                // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of
                // stacking a new one on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intent);
                activity.overridePendingTransition(
                        R.anim.activity_end_enter,
                        R.anim.activity_end_exit);
            }
        } else {
            openMenuItem(id, false);
        }
    }

    /**
     * If no section exists yet, the id is stored in pendingIndex and buildMenus replays it later.
     * Otherwise all highlights are cleared, the id is mapped to a MenuItem and a Fragment, the
     * matching row is highlighted, and the Fragment replaces the content. The immediate flag picks
     * replaceFragmentImmediately over the animated replaceFragment. Settings and equalizer return
     * early without changing selectedItem or the content. An unknown id throws
     * IllegalArgumentException.
     */
    public void openMenuItem(int id, boolean immediate) {
        if (phoneMenu != null || dropboxMenu != null || vkMenu != null) {
            clearSelection();
            Fragment currentFragment = null;
            final MainActivity activity = getMainActivity();

            switch (id) {
                case R.id.menuCurrent: {
                    selectedItem = MenuItem.Current;
                    // Reopens the list that was last saved to preferences. A Folders list gets a
                    // FoldersFragment and every other list kind gets a track list.
                    PhoneStateData data = PhoneStateData.fromPrefs();
                    switch (data.list) {
                        case Folders:
                            currentFragment = FoldersFragment.newInstance(data);
                            break;
                        default:
                            currentFragment = TracksLocalFragment.newInstance(data);
                            break;
                    }
                    break;
                }

                case R.id.menuAllSongs:
                    selectedItem = MenuItem.AllMusic;
                    currentFragment = TracksLocalFragment.newInstance(
                            new PhoneStateData(ItemList.AllTracks,
                                    null,
                                    null,
                                    null,
                                    null));
                    break;
                case R.id.menuAlbums:
                    currentFragment = AlbumFragment.newInstance((String) null);
                    selectedItem = MenuItem.Albums;
                    break;
                case R.id.menuArtists:
                    currentFragment = new ArtistFragment();
                    selectedItem = MenuItem.Artists;
                    break;
                case R.id.menuGenres:
                    currentFragment = new GenresFragment();
                    selectedItem = MenuItem.Genres;
                    break;
                case R.id.menuPlaylists:
                    currentFragment = new PlaylistFragment();
                    selectedItem = MenuItem.Playlists;
                    break;
                case R.id.menuFolders:
                    currentFragment = FoldersFragment.newInstance(
                            new PhoneStateData(ItemList.Folders,
                                    null,
                                    null,
                                    null,
                                    null));
                    selectedItem = MenuItem.Folders;
                    break;
                case R.id.menuSettings:
                    activity.startActivityWithAnimation(PrefActivity.class);
                    // The runnable captures this local copy of the row. It is posted on the view
                    // itself rather than on handler, so onDestroyView does not cancel it; the
                    // shouldReload check inside is what stops it.
                    final View settingsItem = this.settingsItem;
                    settingsItem.setSelected(true);
                    settingsItem.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // When shouldReload() reports true, the runnable returns without
                            // touching any view.
                            if (shouldReload()) {
                                return;
                            }

                            // Moves the highlight back to the content entry that was active
                            // before, because selectedItem was not changed for the settings row.
                            // The menu then closes after the 1200 ms delay.
                            selectItem(selectedItem);
                            settingsItem.setSelected(false);
                            getPlayerActivity().closeMenu(false);
                        }
                    }, 1200);

                    return;
                case R.id.menuEqualizer:
                    activity.startActivityWithAnimation(EqualizerActivity.class);
                    final View equalizerItem = this.equalizerItem;
                    equalizerItem.setSelected(true);
                    equalizerItem.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (shouldReload()) {
                                return;
                            }

                            selectItem(selectedItem);
                            equalizerItem.setSelected(false);
                            getPlayerActivity().closeMenu(false);
                        }
                    }, 1200);
                    return;
                case R.id.menuFriends:
                    selectedItem = MenuItem.FriendsVk;
                    currentFragment = new FriendsVkFragment();
                    break;
                case R.id.menuGroups:
                    selectedItem = MenuItem.GroupsVk;
                    currentFragment = new GroupsVkFragment();
                    break;
                case R.id.menuMyMusic:
                    selectedItem = MenuItem.MyMusicVk;
                    currentFragment = MyMusicHostFragment.newInstance(new VkStateData(ItemList.MyMusicVk));
                    break;
                case R.id.menuPopular:
                    selectedItem = MenuItem.PopularVk;
                    currentFragment = new PopularsVkFragment();
                    break;
                case R.id.menuRecommendedVk:
                    selectedItem = MenuItem.RecommendedVk;
                    currentFragment = TracksVkFragment.newInstance(new VkStateData(ItemList.RecommendedVk));
                    break;
                case R.id.menuVkCurrent:
                    selectedItem = MenuItem.CurrentVk;
                    // Rebuilds the last VK list from the state saved in app preferences, and
                    // MainActivity decides which fragment type fits it.
                    currentFragment = activity.createCurrentFragment(VkStateData.fromAppPreferences());
                    break;
                case R.id.menuDropboxCurrent:
                    selectedItem = MenuItem.CurrentDropbox;
                    currentFragment = activity.createCurrentFragment(DropboxStateData.fromPrefs());
                    break;
                case R.id.menuDropboxFolders:
                    currentFragment = DropboxFoldersFragment.newInstance(new DropboxStateData(ItemList.DropboxFolders));
                    selectedItem = MenuItem.FoldersDropbox;
                    break;
                case R.id.menuPlaylistsDropbox:
                    selectedItem = MenuItem.PlaylistDropbox;
                    currentFragment = new DropboxPlaylistFragment();
                    break;
                case R.id.menuSearchVk:
                    selectedItem = MenuItem.SearchVk;
                    currentFragment = SearchVkFragment.newInstance(new VkStateData(ItemList.SearchVk));
                    break;
                case R.id.menuSavedDropbox:
                    selectedItem = MenuItem.SavedDropbox;
                    currentFragment = DropboxSavedFragment.newInstance(new DropboxStateData(ItemList.DropboxSaved));
                    break;
                case R.id.menuSavedVk:
                    selectedItem = MenuItem.SavedVk;
                    currentFragment = TracksVkFragment.newInstance(new VkStateData(ItemList.SavedVk));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown view id!");
            }

            // This can return null, or the first row of another section when the entry's own
            // section is absent (see findViewForItem).
            View newSelectedView = findViewForItem(selectedItem);
            if (newSelectedView != null) {
                newSelectedView.setSelected(true);
            }

            if (currentFragment != null) {
                // Asks the activity to hold off updates for 1000 ms while the fragment switch
                // runs.
                activity.postponeUpdates(1000);
                if (immediate) {
                    activity.replaceFragmentImmediately(currentFragment);
                } else {
                    activity.replaceFragment(currentFragment, false, true, true);
                }
            }
        } else {
            // Nothing is built yet, so the id waits here. Only the latest click is kept.
            pendingIndex = id;
        }
    }

    /**
     * Always uses the native auth activity. Its result comes back under request code 777.
     */
    public void loginVkNative() {
        startVkAuth(true);
    }

    /**
     * True opens VkAuthNativeActivity under code 777. False goes through startVkAuthBrowser, which
     * returns 999 or 888.
     */
    public void startVkAuth(boolean withError) {
        if (withError) {
            startActivityForResult(new Intent(getActivity(),
                    VkAuthNativeActivity.class), 777);
        } else {
            startVkAuthBrowser();
        }
    }

    /**
     * The installed VK app's SDK auth action is used only when all of these hold: "loginbrowser"
     * is off, the package is installed, the action resolves, signature hashes are found and the
     * first hash equals the expected constant. In any other case VkAuthBrowserActivity opens under
     * code 888. The app path answers under code 999, and onActivityResult parses that result
     * differently.
     */
    private void startVkAuthBrowser() {
        final android.support.v4.app.FragmentActivity hostActivity = getActivity();

        String vkPackageName = "com.vkontakte.android";
        // This can be null, for example when the package is missing. The condition checks for null
        // before it reads element 0, and only that first hash is compared.
        String[] signatures = PackageUtils.getSignatureHashes(hostActivity, vkPackageName);

        if (!App.getPreferences().getBoolean("loginbrowser", false) && PackageUtils.isPackageInstalledIn(hostActivity, vkPackageName)
                && IntentUtils.isActionResolvable(hostActivity, "com.vkontakte.android.action.SDK_AUTH") && signatures != null && signatures[0].equals("48761EEF50EE53AFC4CC9C5F10E6BDE7F8F5B82F")) {
            Intent intent = new Intent("com.vkontakte.android.action.SDK_AUTH", null);
            intent.setPackage(vkPackageName);
            intent.putExtra("version", "5.64");
            // The request carries an API version, a revoke flag, the client id and a
            // comma-separated permission scope as extras for the SDK auth action.
            intent.putExtra("revoke", true);
            // VK application id
            final int parsedClientId = Integer.parseInt("0");
            intent.putExtra("client_id", parsedClientId);
            intent.putExtra("scope", "friends,audio,status,groups,offline,wall");
            startActivityForResult(intent, 999);
        } else {
            startActivityForResult(new Intent(getActivity(),
                    VkAuthBrowserActivity.class), 888);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as an ordinal int under "item" and turned back into a MenuItem in
        // onActivityCreated.
        outState.putInt("item", selectedItem.ordinal());
    }

    /**
     * The flag works inversely: true makes spaceView GONE, while false makes it INVISIBLE so it
     * still takes up room. trialSpacer follows the same rule, but only while the trial banner is
     * visible. Example: "menuitems_check" true → setSpacerVisible(true) → spaceView GONE.
     */
    public void setSpacerVisible(boolean visible) {
        boolean trialVisible = trialView != null && trialView.getVisibility() == View.VISIBLE;
        if (trialSpacer != null && trialVisible) {
            trialSpacer.setVisibility(visible ? View.GONE : View.INVISIBLE);
        }

        spaceView.setVisibility(visible ? View.GONE : View.INVISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final SharedPreferences preferences = App.getPreferences();
        if (preferences.getBoolean("menuitems_check", false)) {
            setSpacerVisible(true);
        }

        // Runs before any section is built, so getInsertIndex already sees countPanel and the
        // sections go in below it.
        addCountPanel();

        if (savedInstanceState != null) {
            // If no "item" key is stored, ordinal 0 is used.
            selectedItem = MenuItem.values()[savedInstanceState.getInt("item", 0)];
            // When all three sections already exist on this instance, only the highlight and tint
            // are reapplied, after 750 ms. Otherwise the menus are built immediately, with no
            // delay.
            if (dropboxMenu != null && vkMenu != null && phoneMenu != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        selectItem(selectedItem);
                        onColorFilterChanged(AbsMainActivity.currentColorFilter);
                    }
                }, 750);
            } else {
                buildMenus(MenuItemsPrefDialog.getMenuItemsState(getActivity()), preferences);
            }
        } else {
            // On a fresh start selectedItem is picked first, because buildMenus ends by
            // highlighting it.
            ensureSelectedItem();
            // Both the build and the cache import wait 750 ms on handler, so they are dropped if
            // the view is destroyed before then.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    buildMenus(MenuItemsPrefDialog.getMenuItemsState(getActivity()), preferences);
                    importCacheOnCreate();
                }
            }, 750);
        }

        AbsMainActivity activity = getPlayerActivity();
        // Registers for color filter changes. onDestroyView undoes this with detachListener.
        activity.attachListener(this);
        if (activity.translucentStatusBar) {
            ViewUtils.addPaddingTop(rootLayout, activity.statusBarHeight);
        }
    }

    /**
     * Runs once, and only when the VK section exists, the "import_cache_on_create-2" flag is still
     * true (it defaults to true) and a VK user name is known. After 1500 ms it clears the flag and
     * refreshes the current fragment, so later starts skip it unless that preference is reset.
     */
    final void importCacheOnCreate() {
        if (vkMenu != null && App.getPreferences().getBoolean("import_cache_on_create-2", true) && VkAccount.getInstance().userName != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    App.getPreferences().edit().putBoolean("import_cache_on_create-2", false).apply();

                    getPlayerActivity().refreshCurrentFragment();
                }
            }, 1500);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels every runnable pending on handler, because those runnables use views and the
        // activity.
        handler.removeCallbacksAndMessages(null);
        // Detaching needs the activity, so it is skipped once the fragment has lost its activity.
        if (getActivity() != null) {
            getPlayerActivity().detachListener(this);
        }
    }

    /** Back from Settings, the menu follows the sections and spacer chosen there. */
    @Override
    public void onResume() {
        super.onResume();
        restoreMenuState();
    }

    /**
     * Tints the scroll edges and every section that is currently built. Absent sections are
     * skipped.
     */
    @Override
    public void onColorFilterChanged(ColorFilter colorFilter) {
        applyEdgeColorFilter(colorFilter);
        if (phoneMenu != null) {
            phoneMenu.setColorFilter(colorFilter);
        }
        if (vkMenu != null) {
            vkMenu.setColorFilter(colorFilter);
        }
        if (dropboxMenu != null) {
            dropboxMenu.setColorFilter(colorFilter);
        }
    }

    /**
     * Changes only the highlight and selectedItem, not the content fragment. An entry with no row
     * found is still stored as selected.
     */
    public void selectItem(MenuItem item) {
        clearSelection();
        selectedItem = item;

        View view = findViewForItem(item);
        if (view != null) {
            view.setSelected(true);
        }
    }

    /**
     * Entries without a section are settings (order 0) or equalizer (any other order). A section
     * entry maps to the child at item.order in its own menu. If that menu is absent, it falls back
     * to child 0 of another section: phone→vk→dropbox for PHONE, vk→phone→dropbox for VK,
     * dropbox→phone→vk for DROPBOX. Example: CurrentVk with vkMenu null and phoneMenu built →
     * phoneMenu.getContainerChild(0). It returns null when no section is built.
     */
    private View findViewForItem(MenuItem item) {
        if (item.section == null) {
            return item.order == 0 ? settingsItem : equalizerItem;
        }

        switch (item.section) {
            case PHONE:
                return phoneMenu == null ? vkMenu == null ?
                        dropboxMenu == null ? null : dropboxMenu.getContainerChild(0) : vkMenu.getContainerChild(0) : phoneMenu.getContainerChild(item.order);
            case VK:
                return vkMenu == null ? phoneMenu == null ?
                        dropboxMenu == null ? null : dropboxMenu.getContainerChild(0) : phoneMenu.getContainerChild(0) : vkMenu.getContainerChild(item.order);
            case DROPBOX:
                return dropboxMenu == null ? phoneMenu == null ?
                        vkMenu == null ? null : vkMenu.getContainerChild(0) : phoneMenu.getContainerChild(0) : dropboxMenu.getContainerChild(item.order);
        }

        return null;
    }

    /**
     * Works only below API 21. The first pass reads the ScrollView's edge effect objects and their
     * edge and glow drawables by reflection, tints them and caches them. Later passes tint the
     * cached drawables directly. Any reflection failure is swallowed and the edges simply stay
     * untinted; while bottomGlow is still null, the reflection is tried again on the next call.
     */
    protected void applyEdgeColorFilter(ColorFilter colorFilter) {
        if (Build.VERSION.SDK_INT < 21) {
            if (bottomGlow != null) {
                topEdge.setColorFilter(colorFilter);
                topGlow.setColorFilter(colorFilter);
                bottomEdge.setColorFilter(colorFilter);
                bottomGlow.setColorFilter(colorFilter);
            } else {
                try {
                    final Class<? extends ScrollView> aClass = scrollView.getClass();

                    Field field = aClass.getDeclaredField("mEdgeGlowTop");
                    field.setAccessible(true);
                    // The edge effect field can still be null at this point, and then the top
                    // drawables are left untouched.
                    Object edgeEffectTop = field.get(scrollView);
                    if (edgeEffectTop != null) {
                        final Class<?> aClass1 = edgeEffectTop.getClass();
                        field = aClass1.getDeclaredField("mEdge");
                        field.setAccessible(true);
                        topEdge = ((Drawable) field.get(edgeEffectTop));
                        topEdge.setColorFilter(colorFilter);
                        field = aClass1.getDeclaredField("mGlow");
                        field.setAccessible(true);
                        topGlow = (Drawable) field.get(edgeEffectTop);
                        topGlow.setColorFilter(colorFilter);
                    }

                    field = aClass.getDeclaredField("mEdgeGlowBottom");
                    field.setAccessible(true);
                    Object edgeEffectBottom = field.get(scrollView);
                    if (edgeEffectBottom != null) {
                        final Class<?> aClass2 = edgeEffectTop.getClass();
                        field = aClass2.getDeclaredField("mEdge");
                        field.setAccessible(true);
                        bottomEdge = (Drawable) field.get(edgeEffectBottom);
                        bottomEdge.setColorFilter(colorFilter);
                        field = aClass2.getDeclaredField("mGlow");
                        field.setAccessible(true);
                        bottomGlow = (Drawable) field.get(edgeEffectBottom);
                        bottomGlow.setColorFilter(colorFilter);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The settings row is inflated from a layout chosen by a theme attribute and put at index 0 of
     * linearOtherItems. Both fixed rows send clicks to onClick.
     */
    @Override
    protected void initViews(View root, Bundle savedInstanceState) {
        scrollView = (ScrollView) root.findViewById(R.id.scrollView);
        spaceView = root.findViewById(R.id.space1);
        rootLayout = (LinearLayout) root.findViewById(R.id.linearRoot);
        equalizerItem = (CompoundMenuItem) root.findViewById(R.id.menuEqualizer);
        LinearLayout otherItems = (LinearLayout) root.findViewById(R.id.linearOtherItems);
        settingsItem = LayoutInflater.from(getActivity()).inflate(ResourceUtils.resolveAttrResId(R.attr.menu_item_settings_layout, getActivity()), otherItems, false);
        otherItems.addView(settingsItem, 0);
        equalizerItem.setOnClickListener(this);
        settingsItem.setOnClickListener(this);
        scrollView.setVerticalScrollBarEnabled(false);
    }

    /**
     * Unhighlights every child of each built section and both fixed rows. It relies on initViews
     * having set equalizerItem and settingsItem.
     */
    private void clearSelection() {
        if (phoneMenu != null) {
            for (int i = 0, j = phoneMenu.getContainerChildCount(); i < j; i++) {
                phoneMenu.getContainerChild(i).setSelected(false);
            }
        }

        if (vkMenu != null) {
            for (int i = 0, j = vkMenu.getContainerChildCount(); i < j; i++) {
                vkMenu.getContainerChild(i).setSelected(false);
            }
        }

        if (dropboxMenu != null) {
            for (int i = 0, j = dropboxMenu.getContainerChildCount(); i < j; i++) {
                dropboxMenu.getContainerChild(i).setSelected(false);
            }
        }

        equalizerItem.setSelected(false);
        settingsItem.setSelected(false);
    }

    /**
     * Inflates the menu with rootLayout only for its layout params, without attaching it; the
     * caller adds it at a chosen index. Click listeners are (re)assigned to all container children
     * on every global layout, so rows present after any layout pass route to onClick. Header taps
     * are filtered by expandableListener.
     */
    private CompoundMainMenu createMainMenu(int layoutRes) {
        final CompoundMainMenu menu = (CompoundMainMenu) LayoutInflater.from(getActivity()).inflate(layoutRes, rootLayout, false);

        menu.setLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (menu != null) {
                    for (int i = 0, j = menu.getContainerChildCount(); i < j; i++) {
                        menu.getContainerChild(i).setOnClickListener(MenuFragment.this);
                    }
                }
            }
        });

        menu.setOnClickCompoundExpandableClickListener(expandableListener);

        return menu;
    }

    /**
     * Example: with a count panel, order 1 maps to child index 2; without one, it stays 1.
     */
    private int getInsertIndex(int menuOrderPlace) {
        return countPanel != null ? menuOrderPlace + 1 : menuOrderPlace;
    }


    /**
     * Phone always goes first. It starts expanded when it is the only section, whatever the saved
     * flag says, or when "isPhoneExpanded" is set, which defaults to true here. Example: sections
     * {true,false,false} → expanded.
     */
    private void addPhoneMenu(boolean[] sections, SharedPreferences preferences) {
        phoneMenu = createMainMenu(R.layout.menu_phone);
        rootLayout.addView(phoneMenu, getInsertIndex(0));
        boolean isPhoneExpanded = !sections[1] && !sections[2] ||
                preferences.getBoolean("isPhoneExpanded", true);
        phoneMenu.setInitialExpandedValue(isPhoneExpanded);
    }

    private void addVkMenu(boolean[] sections, SharedPreferences preferences) {
        vkMenu = createMainMenu(R.layout.menu_vk);
        // The VK section goes at slot 0, or at slot 1 when the phone section is already built.
        // That is why buildMenus adds phone before VK.
        int vkOrder = phoneMenu == null ? 0 : 1;
        rootLayout.addView(vkMenu, getInsertIndex(vkOrder));
        VkAccount acc = VkAccount.getInstance();

        boolean vkLoggedIn = acc.isLoggedIn();
        // аккаунт без secret разлогиниваем и просим войти заново
        if (vkLoggedIn && acc.secret == null) {
            acc.logout(getActivity());
            vkLoggedIn = false;
            loginVkNative();
        }

        boolean isVkExpanded = !sections[0] && !sections[2] ||
                preferences.getBoolean("isVkExpanded", true);
        // A signed-out VK section never starts expanded, even if the saved flag says so.
        vkMenu.setInitialExpandedValue(isVkExpanded && vkLoggedIn);

        updateVkTitle();
    }

    /**
     * Acts only when signed in and the VK section is visible. A stored name becomes the title
     * straight away. An empty name starts refreshVkData, and tokenListener sets the title later.
     */
    public void updateVkTitle() {
        VkAccount acc = VkAccount.getInstance();
        boolean vkLoggedIn = acc.isLoggedIn();

        if (vkLoggedIn && vkMenu != null && vkMenu.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(acc.userName)) {
                refreshVkData(acc.userId);
            } else {
                vkMenu.setTitle(acc.userName);
            }
        }
    }

    private void addDropboxMenu(boolean[] sections, SharedPreferences preferences) {
        dropboxMenu = createMainMenu(R.layout.menu_dropbox);
        // The slot depends on the sections already built: 0 with neither phone nor VK, 2 with
        // both, and 1 with exactly one.
        int dpOrder = phoneMenu == null && vkMenu == null ? 0 : phoneMenu != null && vkMenu != null ? 2 : 1;
        rootLayout.addView(dropboxMenu, getInsertIndex(dpOrder));
        boolean isDropboxExpanded = !sections[1] && !sections[0] ||
                preferences.getBoolean("isDropboxExpanded", true);
        dropboxMenu.setInitialExpandedValue(isDropboxExpanded && BoxAccount.getInstance().hasAccessToken());

        BoxAccount box = BoxAccount.getInstance();
        boolean dropboxLogged = box.hasAccessToken();
        // With a token, the account name becomes the title only when the name and user id are
        // non-empty and the id is not "0". Otherwise the section is hidden with GONE.
        if (dropboxLogged && dropboxMenu.getVisibility() == View.VISIBLE) {
            if (!TextUtils.isEmpty(box.userName) && !TextUtils.isEmpty(box.userId) && !box.userId.equals("0")) {
                dropboxMenu.setTitle(box.userName);
            } else {
                dropboxMenu.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only fills a null selection. The current list section picks the current entry; PHONE and VK
     * map directly, and any other result, null included, maps to CurrentDropbox.
     */
    private void ensureSelectedItem() {
        if (selectedItem == null) {
            ListSection section = ListSection.loadCurrent();
            if (section == ListSection.PHONE) {
                selectedItem = MenuItem.Current;
            } else if (section == ListSection.VK) {
                selectedItem = MenuItem.CurrentVk;
            } else {
                selectedItem = MenuItem.CurrentDropbox;
            }
        }
    }

    /**
     * Sections are added in the order phone, VK, Dropbox, because each later add computes its slot
     * from the earlier fields. The sections array must hold at least three entries. Afterwards the
     * menus are tinted, a pending click is replayed or the saved selection is highlighted, and
     * arrow visibility is set.
     */
    final void buildMenus(boolean[] sections, SharedPreferences preferences) {
        if (sections[0]) {
            addPhoneMenu(sections, preferences);
        }

        if (sections[1]) {
            addVkMenu(sections, preferences);
        }

        if (sections[2]) {
            addDropboxMenu(sections, preferences);
        }

        onColorFilterChanged(AbsMainActivity.currentColorFilter);

        if (pendingIndex != 0) {
            openMenuItem(pendingIndex, false);
            pendingIndex = 0;
        } else {
            selectItem(selectedItem);
        }

        updateArrows(sections);
    }

    /**
     * The panel is shown only when the theme attribute allows it. On API 21+ without a translucent
     * status bar, it gets 12 dp of top padding. It is filled before being added at index 0.
     */
    private void addCountPanel() {
        if (ResourceUtils.getBoolean2(R.attr.menu_count_layout_show, getActivity())) {
            countPanel = LayoutInflater.from(getActivity()).inflate(R.layout.menu_count_panel, rootLayout, false);
            if (Build.VERSION.SDK_INT >= 21 && !getPlayerActivity().translucentStatusBar) {
                ViewUtils.setPaddingTop(countPanel, ResourceUtils.dpToPx(12));
            }
            updateCountPanel();
            rootLayout.addView(countPanel, 0);
        }
    }

    public void updateCountPanel() {
        if (countPanel != null) {
            TextView totalTracks = (TextView) countPanel.findViewById(R.id.textTotalTracks);
            TextView totalHours = (TextView) countPanel.findViewById(R.id.textTotalHours);
            long songsPlayed = App.getPreferences().getLong("songs_played", 0L);
            long secondsPlayed = App.getPreferences().getLong("songs_seconds_played", 0L);
            // Example: 1234567 reads backward as "7654321" and gets a space after every third
            // digit, giving "765 432 1", which reverses to "1 234 567". For 123456 the reversed
            // text starts with a space (" 123 456"), and trim removes it.
            String count = String.valueOf(songsPlayed);
            // цифры группируются по три, начиная с конца
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < count.length(); i++) {
                builder.append(count.charAt(count.length() - i - 1));
                if ((i + 1) % 3 == 0) {
                    builder.append(" ");
                }
            }
            builder.reverse();
            totalTracks.setText(builder.toString().trim());
            totalHours.setText(PlayerUtils.formatTime(secondsPlayed, false));
        }
    }

    /**
     * The order of steps matters. Expanded state is applied to the sections that already exist,
     * then the spacer, then sections are added or removed. Newly added sections take their initial
     * state from the add methods.
     */
    public void restoreMenuState() {
        final SharedPreferences preferences = App.getPreferences();
        restoreExpandedState(preferences);
        setSpacerVisible(preferences.getBoolean("menuitems_check", false));
        rebuildMenu();
    }

    /**
     * Unlike the add methods, missing flags default to false here. The phone section is still
     * forced open when it is the only section. Changes apply without animation.
     */
    public void restoreExpandedState(SharedPreferences preferences) {
        boolean isPhoneMenuExpanded = dropboxMenu == null && vkMenu == null ||
                preferences.getBoolean("isPhoneExpanded", false);
        if (phoneMenu != null) {
            phoneMenu.setExpandedAndPerformInstantly(isPhoneMenuExpanded);
        }

        if (vkMenu != null) {
            vkMenu.setExpandedAndPerformInstantly(preferences.getBoolean("isVkExpanded", false));
        }
        if (dropboxMenu != null) {
            dropboxMenu.setExpandedAndPerformInstantly(preferences.getBoolean("isDropboxExpanded", false));
        }
    }

    public void rebuildMenu() {
        updateMenuSections(MenuItemsPrefDialog.getMenuItemsState(getActivity()));
    }

    /**
     * Does nothing when sections is null or nothing is built yet, so an early onResume does not
     * build before the delayed first build. Each section is then compared against its flag: it is
     * added when newly enabled, or removed and nulled when disabled. selectedItem is left as it is
     * even if its section disappears.
     */
    public void updateMenuSections(boolean[] sections) {
        if (sections == null || (dropboxMenu == null && vkMenu == null && phoneMenu == null)) {
            return;
        }

        final SharedPreferences preferences = App.getPreferences();

        if (phoneMenu == null && sections[0]) {
            addPhoneMenu(sections, preferences);
        } else if (phoneMenu != null && !sections[0]) {
            rootLayout.removeView(phoneMenu);
            phoneMenu = null;
        }

        if (vkMenu == null && sections[1]) {
            addVkMenu(sections, preferences);
        } else if (vkMenu != null && !sections[1]) {
            rootLayout.removeView(vkMenu);
            vkMenu = null;
        }

        if (dropboxMenu == null && sections[2]) {
            addDropboxMenu(sections, preferences);
        } else if (dropboxMenu != null && !sections[2]) {
            rootLayout.removeView(dropboxMenu);
            dropboxMenu = null;
        }

        updateArrows(sections);

        onColorFilterChanged(AbsMainActivity.currentColorFilter);
    }

    /**
     * Clears the stored VK credentials and profile, the service's user name, the cached album,
     * user and group stores and the cached positions, then sends a local vk_log_out broadcast. The
     * broadcast uses getActivity(), so the fragment must be attached even though a context is
     * passed in.
     */
    public void logOutVk(Context context) {
        VkAccount.getInstance().saveCredentials(context, 0, "", null);
        VkAccount.getInstance().updateProfile("", "", UserCredentialsData.Gender.OTHER, context);
        if (PlayingService.instance != null) {
            PlayingService.instance.setVkUserName(null);
        }
        ObjectFileStore.getStorageFile(AudioAlbum.class, false).delete();
        ObjectFileStore.getStorageFile(User.class, false).delete();
        ObjectFileStore.getStorageFile(Group.class, false).delete();
        PlayerDatabase.getInstance().clearCachedPositions();
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ru.landaria.player.action.vk_log_out"));
    }

    /**
     * Empties the stored token and user, clears the service's name, and puts the Dropbox section
     * back to its default title and state.
     */
    public void logOutDropbox(Context context) {
        BoxAccount.getInstance().saveAccessToken(context, "");
        BoxAccount.getInstance().saveUser("", "", context);
        if (PlayingService.instance != null) {
            PlayingService.instance.setDropboxUserName(null);
        }
        if (dropboxMenu != null) {
            dropboxMenu.setTitle(getString(R.string.dropbox));
            dropboxMenu.reset();
        }
    }

    /**
     * Signs out first, then opens the browser auth with the error text in "valid_error". The
     * result returns under code 888, and a failure there does not open TryAuthDialog.
     */
    public void startVkAuthWithError(String errorText) {
        logOutVk(App.getInstance());
        startActivityForResult(new Intent(App.getInstance(),
                VkAuthBrowserActivity.class).putExtra("valid_error", errorText), 888);
    }

    /**
     * Skipped on tablets. On phones the drawer closes 1200 ms later through handler, so
     * onDestroyView can cancel it.
     */
    private void scheduleDrawerClose() {
        if (!ResourceUtils.isTablet()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (shouldReload()) {
                        return;
                    }

                    getPlayerActivity().closeMenu(false);
                }
            }, 1200);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            long userId = 0;
            String token = null;
            String secret = null;

            if (requestCode == 999) {
                // The SDK can return its token as a query string, from which user_id and
                // access_token are parsed, or as separate extras. In the separate-extras case the
                // user id is read as an int.
                if (data.hasExtra("extra-token-data")) {
                    final String raw = data.getStringExtra("extra-token-data");
                    final Map<String, String> parsed = StringUtils.parseQueryString(raw);
                    userId = Long.parseLong(parsed.get("user_id"));
                    token = parsed.get("access_token");
                } else if (data.getExtras() != null) {
                    userId = data.getIntExtra("user_id", 0);
                    token = data.getStringExtra("access_token");
                }
            } else if (requestCode == 888 || requestCode == 777) {
                // Browser and native activities return a TokenNative parcelable. It is the only
                // path that supplies a secret, and addVkMenu later signs out any account without
                // one.
                TokenNative tokenNative = data.getParcelableExtra("ru.landaria.player.Activities.extra.token");
                if (tokenNative != null) {
                    userId = tokenNative.userId;
                    token = tokenNative.accessToken;
                    secret = tokenNative.secret;
                }
            }

            if (token != null) {
                onVkAuthSuccess(userId, token, secret);
            } else if (requestCode == 999 || requestCode == 777) {
                onAuthCancelled();
            }

            return;
        }

        if (requestCode == 999 || requestCode == 777) {
            onAuthCancelled();
        }
    }

    /** A cancelled sign-in offers the browser's (TryAuthDialog), unless the user asked not to be asked. */
    private void onAuthCancelled() {
        if (!App.getPreferences().getBoolean("tryauthnoask", false))
            new TryAuthDialog().show(getChildFragmentManager(), "TryAuthDialog");
    }

    /**
     * The order of steps matters. The section switches to its signed-in state and credentials are
     * saved before the listener and the profile load run, since both read the stored account. Then
     * the new user id is bound to an open bound-key dialog, found by the "BoundKeyDialog" tag or
     * otherwise by ThemeBoundKeyDialog's simple name.
     */
    private void onVkAuthSuccess(long userId, String token, String secret) {
        if (vkMenu != null) {
            vkMenu.onLogin();
        }

        VkAccount.getInstance().saveCredentials(getActivity(), userId, token, secret);

        if (listener != null) {
            listener.onDataChanged();
        }

        refreshVkData(userId);

        BaseBoundKeyDialog bkd = (BaseBoundKeyDialog) getActivity().getSupportFragmentManager().findFragmentByTag("BoundKeyDialog");
        if (bkd != null) {
            bkd.bindWithId(userId);
        } else {
            bkd = (BaseBoundKeyDialog) getActivity().getSupportFragmentManager().findFragmentByTag(ThemeBoundKeyDialog.class.getSimpleName());
            if (bkd != null) {
                bkd.bindWithId(userId);
            }
        }

    }

    /**
     * When exactly one section flag is set and that section is built, its arrow is made invisible.
     * Otherwise every built section shows its arrow. Example: {false,true,false} with vkMenu built
     * → only the third branch matches → VK arrow hidden.
     */
    private void updateArrows(boolean[] sections) {
        if ((!sections[1] && !sections[2]) && phoneMenu != null) {
            phoneMenu.setArrowVisibility(View.INVISIBLE);
        } else if ((!sections[0] && !sections[1]) && dropboxMenu != null) {
            dropboxMenu.setArrowVisibility(View.INVISIBLE);
        } else if ((!sections[0] && !sections[2]) && vkMenu != null) {
            vkMenu.setArrowVisibility(View.INVISIBLE);
        } else {
            if (phoneMenu != null) phoneMenu.setArrowVisibility(View.VISIBLE);
            if (dropboxMenu != null) dropboxMenu.setArrowVisibility(View.VISIBLE);
            if (vkMenu != null) vkMenu.setArrowVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the result of UserCredentialsTask. A null result changes nothing. Otherwise "first
     * last" becomes the name in the profile, the playing service, the listener and the VK title,
     * and the current fragment is refreshed. Messages are ignored.
     */
    private final TaskListener tokenListener = new TaskListener() {
        private void onCredentialsLoaded(UserCredentialsData credentials) {
            if (shouldReload()) {
                return;
            }
            if (credentials != null) {
                final String userName = credentials.getFirstName() + " " + credentials.getLastName();
                VkAccount.getInstance().updateProfile(userName, credentials.getBirthday(), credentials.getGender(), getActivity());
                if (PlayingService.instance != null) {
                    PlayingService.instance.setVkUserName(userName);
                }
                if (listener != null) {
                    listener.onNameChanged(userName);
                }
                if (vkMenu != null) {
                    vkMenu.setTitle(userName);
                }

                getPlayerActivity().refreshCurrentFragment();
            }
        }

        @Override
        public void onResult(Object result) {
            onCredentialsLoaded((UserCredentialsData) result);
        }

        @Override
        public void onMessage(String message) {

        }
    };

    /**
     * Starts two independent background jobs: the profile task on the thread pool executor, and a
     * preload through VkApi. Each preload call swallows its own exception, so preloadWithGroups
     * still runs if preloadAll fails.
     */
    private void refreshVkData(long userId) {
        UserCredentialsTask tokenTask = new UserCredentialsTask(getActivity(), userId);
        tokenTask.setCallback(tokenListener);
        tokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        BackgroundRunner.runInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                refreshVkSessions();

                return null;
            }

            private void refreshVkSessions() {
                VkApi api = VkApi.getInstance();
                try {
                    api.preloadAll();
                } catch (Exception ignored) {
                }

                try {
                    api.preloadWithGroups();
                } catch (Exception ignored) {
                }
            }
        }).subscribe();
    }

    /**
     * True when any package listed in PluginsDialog.vkPackages is installed. The next method does
     * the same for dropboxPackages.
     */
    public static boolean isPluginOneEnabled() {
        return PluginsDialog.isAnyInstalled(PluginsDialog.vkPackages);
    }

    public static boolean isPluginTwoEnabled() {
        return PluginsDialog.isAnyInstalled(PluginsDialog.dropboxPackages);
    }

    /**
     * Reverses showTrial. It removes the banner and its spacer and gives spaceView back one menu
     * item's height. Repeated calls return early once trialShown is false.
     */
    public void hideTrial() {
        if (!trialShown || trialView == null || shouldReload()) {
            return;
        }

        trialShown = false;

        rootLayout.removeView(trialView);
        rootLayout.removeView(trialSpacer);

        ViewUtils.setLayoutSize(spaceView, ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.item_menu_height));

        trialView = null;
        trialSpacer = null;
    }

    /**
     * Resets the VK section to its default title and state. If the phone section is disabled, it
     * turns that flag on, saves the flags synchronously with commit and applies them. A VK
     * selection is then moved to the phone Current entry; only the highlight changes here, not the
     * content.
     */
    public void refreshMenuItems() {
        if (vkMenu != null) {
            vkMenu.setTitle(getString(R.string.Vk));
            vkMenu.reset();
        }

        if (phoneMenu == null) {
            boolean[] sections = MenuItemsPrefDialog.loadMenuItems(true, true);
            sections[0] = true;
            App.getPreferences().edit().putString("menuitems",
                    MenuItemsPrefDialog.serializeMenuItems(sections)).commit();
            updateMenuSections(sections);
        }

        if (selectedItem.section == ListSection.VK) {
            selectItem(MenuItem.Current);
        }
    }

    /**
     * Inserts the banner right after spaceView and a trialSpacing-tall spacer after that, and
     * shrinks spaceView to the same height. Example: spaceView at index 5 → banner at 6, spacer at
     * 7. The guards keep a second call from adding a duplicate banner.
     */
    public void showTrial() {
        if (trialShown || trialView != null || shouldReload()) {
            return;
        }

        trialShown = true;

        int index = rootLayout.indexOfChild(spaceView);
        trialView = LayoutInflater.from(getActivity()).inflate(R.layout.menu_trial, rootLayout, false);
        trialView.getLayoutParams().height = ResourceUtils.getDimensionPixelSize2(R.attr.menu_trial_height, getActivity());
        trialView.setBackgroundResource(ResourceUtils.resolveAttrResId(R.attr.menu_trial_background, getActivity()));
        rootLayout.addView(trialView, index + 1);

        trialSpacer = new Space(getActivity());
        rootLayout.addView(trialSpacer, index + 2,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ResourceUtils.dpToPx(trialSpacing)));

        ViewUtils.setLayoutSize(spaceView, ViewGroup.LayoutParams.MATCH_PARENT, ResourceUtils.dpToPx(trialSpacing));

        bindBannerClick(trialView, getFragmentManager(), "menu");
    }

    /**
     * Each click opens BuyDialog and records a "bannerClick" campaign event tagged with text,
     * which is also passed to the dialog. The fourth BuyDialog argument is true only while the
     * license resolves to Locked.
     */
    public static void bindBannerClick(View v, final FragmentManager fragmentManager, final String text) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuyDialog bd = BuyDialog.create(false, null, false, App.getInstance().license == ResolvedLicense.Locked, null,
                        text);
                bd.showSafely(fragmentManager, BuyDialog.class.getSimpleName());
                App.getThemeHelper().trackEvent(new CampaignEvent("bannerClick", true, text));
            }
        });
    }
}
