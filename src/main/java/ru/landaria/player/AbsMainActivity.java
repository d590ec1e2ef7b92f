/*
 * Base screen for the player's main activities. It sets window and status-bar flags, the toolbar,
 * a left sliding menu, a shared pull-to-refresh indicator and broadcast receivers, and leaves the
 * layout and colour-listener hooks to subclasses. onCreate must call setupWindowFlags before the
 * content is set, because initViews reads the translucentStatusBar and statusBarHeight values it
 * computes. Static colour tables built by initColors are shared by every screen and read through
 * index-wrapping getters. One refresh counter drives the indicator for media scans, background
 * path tasks and per-fragment requests. Theme choices pass through resolveThemeLicense, which
 * applies a theme at once or after a delay, or parks it in pendingTheme until onLicenseResolved.
 */
package ru.landaria.player;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.trello.rxlifecycle.android.ActivityEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.landaria.player.Activities.EqualizerActivity;
import ru.landaria.player.Activities.PrefActivity;
import ru.landaria.player.Activities.ShowCaseDialog;
import ru.landaria.player.Activities.SlidingMenuActivity;
import ru.landaria.player.Activities.ThemedActivity;
import ru.landaria.player.Datas.ThemeData;
import ru.landaria.player.Datas.AppSettings.CoverArt;
import ru.landaria.player.Datas.enums.ResolvedLicense;
import ru.landaria.player.Dialogs.BaseDialog;
import ru.landaria.player.Dialogs.BuyDialog;
import ru.landaria.player.Dialogs.PermissionDialog;
import ru.landaria.player.Dialogs.SleepDialog;
import ru.landaria.player.Dialogs.ThemeBoundKeyDialog;
import ru.landaria.player.Dialogs.ThemeDialog;
import ru.landaria.player.Dialogs.ThemeSelectionListener;
import ru.landaria.player.Fragments.AbsListFragment;
import ru.landaria.player.Fragments.MenuFragment;
import ru.landaria.player.Fragments.PrefFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.MultipleBroadcastReceiver;
import ru.landaria.player.Helpers.SecurePreferences;
import ru.landaria.player.Helpers.TrackImporter;
import ru.landaria.player.Helpers.TrackScanner;
import ru.landaria.player.Helpers.VolumeKeyController;
import ru.landaria.player.Helpers.VolumeListener;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.MediaScanTask;
import ru.landaria.player.Tasks.ThreadFinishListener;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.utils.BackgroundRunner;
import ru.landaria.player.utils.ColorUtils;
import ru.landaria.player.utils.ErrorMessages;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.StorageUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.utils.TrackFiles;
import ru.landaria.player.utils.ViewUtils;

import rx.functions.Action1;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class AbsMainActivity extends SlidingMenuActivity implements SlidingMenu.OnOpenListener {

    /**
     * Filter tables parallel to colors, always rebuilt together in initColors with the same
     * length. The primary table holds a tint of each colour darkened to 70%, the secondary table a
     * multiply filter of the colour itself.
     */
    private static volatile ColorFilter[] primaryColorFilters;
    private static volatile ColorFilter[] secondaryColorFilters;
    /**
     * Filter for the colour of the playing track. setActionBarColor paints the toolbar background
     * with it, whatever colour that method is given.
     */
    public static volatile ColorFilter currentColorFilter;

    /**
     * Colour of the playing track. Zero means no colour has been chosen yet, which lets initViews
     * pick one from the playing index on a fresh start.
     */
    public static int currentColor;
    /**
     * True when per-cover colours are in use. initColors clears it when "averagecolor" is off, or
     * when power saving is on together with "powercolors".
     */
    public static volatile boolean averageColorEnabled;

    /**
     * Palette read through getColorByIndex: either the theme's default_colors, or a single user
     * colour when averageColorEnabled is false. It is null until initColors first runs.
     */
    private static volatile int[] colors;
    /**
     * Tuning values passed to getAverageBitmapColor, read from theme attributes at the end of
     * initColors. Before that first call they hold 0.0.
     */
    private static volatile float filterEdgeSaturation;
    private static volatile float filterMaxAdditionalValue;
    private static volatile float filterMinValue;

    /**
     * Local receiver for track, sleep and image-reload actions. onStart and onStop register and
     * unregister it, while vkReceiver stays registered until onDestroy.
     */
    protected MultipleBroadcastReceiver mainReceiver;
    protected IntentFilter mainReceiverFilter;
    protected MultipleBroadcastReceiver vkReceiver;
    /**
     * Registered through the context rather than LocalBroadcastManager, so it hears global
     * broadcasts; onDestroy unregisters it.
     */
    private MultipleBroadcastReceiver systemReceiver;
    private BroadcastReceiver packageReceiver;
    /**
     * Created on first use by applyTheme2. From then on forwardIntent also hands it package add
     * and remove broadcasts.
     */
    private ThemeLicenseChecker themeHelper;
    private VolumeKeyController keyHandler;
    /**
     * Theme waiting for the licence to resolve. Only the latest queued theme is kept;
     * onLicenseResolved applies and clears it when the result is Unlocked.
     */
    private ThemeData pendingTheme;
    /**
     * True while mainReceiver is registered, so onStart and onStop never register or unregister it
     * twice.
     */
    protected boolean receiversRegistered;
    /**
     * Optional start and end colours blended into the status bar as the menu opens. They take
     * effect only if set before initSlidingMenu runs.
     */
    public Dimensions gradientColors;
    public MenuFragment menuFragment;

    public SleepDialog sleepDialog;

    public boolean powerSaving;
    public boolean powerAnimations;

    public boolean pullToRefreshColored;
    public boolean actionBarColored;
    public uk.co.senab.actionbarpulltorefresh.library.AbcDefaultHeaderTransformer actionBarPullToRefresh;
    public boolean translucentStatusBar;
    /** Asks the list fragments to leave the search field without its left icon (small screens). */
    public boolean hideSearchIcon;
    /**
     * Filled in setupWindowFlags from the platform dimension, with a 35 dp fallback.
     */
    public int statusBarHeight;
    /**
     * Taken from the action bar drawable in setupWindowFlags, but only when that drawable is a
     * plain ColorDrawable; statusBarFromDrawable records that it was.
     */
    public int statusBarBackgroundColor;
    protected boolean statusBarFromDrawable;

    protected SlidingMenu slidingMenu;
    private SystemBarTintManager systemBarTint;
    private uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher pullToRefreshAttacher;
    public Handler handler = new Handler();

    protected View aboveStatusView;

    /**
     * Guard that lets runThemeTask run one background action at a time; its success and error
     * callbacks reset it.
     */
    boolean themeApplying = false;

    /**
     * Toolbar background built once by setActionBarColor and reused, so later calls only change
     * its colour filter.
     */
    private Drawable actionBarBackground = null;

    /**
     * Number of pending refresh requests from all sources; the indicator is on while it is above
     * zero.
     */
    private int refreshCount = 0;

    /**
     * Per-fragment refresh balances, kept apart from refreshCount so that switching or removing a
     * fragment can add or take away its share of the indicator.
     */
    private Map fragmentRefreshCounts = new HashMap<>();

    // Counts pending refresh requests; the indicator stays on while any remain.
    private void changeRefreshCount(int increment) {
        // Example: two scans start, giving 2; one finishes, and 1 keeps the indicator on; the
        // other finishes, and 0 turns it off. A count below zero means more stops than starts: it
        // is logged and clamped to 0.
        refreshCount += increment;
        if (refreshCount < 0) {
            ErrorMessages.logError(new IllegalStateException());
            refreshCount = 0;
        } else if (refreshCount == 0) {
            pullToRefreshAttacher.setRefreshing(false);
        } else {
            pullToRefreshAttacher.setRefreshing(true);
        }
    }

    /**
     * Each true call must be matched by exactly one false call, otherwise the indicator stays on
     * or the count underflows.
     */
    public void setRefreshing(boolean visible) {
        changeRefreshCount(visible ? 1 : -1);
    }

    /**
     * With applyNow false, only the fragment's own balance changes and the shared indicator is
     * left as it is until switchFragmentRefreshing or removeFragmentRefreshing applies it. The
     * balance is stored in both cases, so a later remove subtracts it.
     */
    public void setFragmentRefreshing(Fragment fragment, boolean visible, boolean applyNow) {
        Integer i = (Integer) fragmentRefreshCounts.get(fragment);
        if (i == null)
            i = 0;
        int increment = visible ? 1 : -1;
        AppLog.logInfo("pull: setRefreshing in fragment = " + fragment + " req = " + visible + " increment = " + increment);
        if (applyNow)
            changeRefreshCount(increment);
        fragmentRefreshCounts.put(fragment, i + increment);
    }

    /**
     * Takes the fragment's whole remaining balance away from the shared count and forgets the
     * fragment. A fragment with no entry changes nothing.
     */
    public void removeFragmentRefreshing(Fragment fragment) {
        Integer i = (Integer) fragmentRefreshCounts.get(fragment);
        if (i != null) {
            AppLog.logInfo("pull: remove refreshing i = " + i);
            fragmentRefreshCounts.remove(fragment);
            changeRefreshCount(-i);
        } else {
            AppLog.logInfo("pull: nothing to remove refreshing");
        }
    }

    /**
     * Applies only the difference between the two balances. Example: the old fragment has 2
     * pending and the new one 1, so the count drops by 1; equal balances leave the indicator
     * alone. Neither map entry is changed here.
     */
    public void switchFragmentRefreshing(Fragment oldFragment, Fragment newFragment) {
        Integer oldRefreshCount = (Integer) fragmentRefreshCounts.get(oldFragment);
        if (oldRefreshCount == null)
            oldRefreshCount = 0;
        Integer newRefreshCount = (Integer) fragmentRefreshCounts.get(newFragment);
        if (newRefreshCount == null)
            newRefreshCount = 0;
        AppLog.logInfo("pull: switching fragment from = " + oldRefreshCount + " newly = " + newRefreshCount);
        int increment = newRefreshCount - oldRefreshCount;
        if (increment == 0)
            return;
        changeRefreshCount(increment);
    }

    // Moves the action mode bar below the translucent status bar
    public void tintActionMode(ActionMode mode) {
        if (translucentStatusBar) {
            AppCompatDelegate delegate = getDelegate();
            try {
                Field actionModeViewField = Class.forName("android.support.v7.app.AppCompatDelegateImplV7").getDeclaredField("mActionModeView");
                actionModeViewField.setAccessible(true);
                ActionBarContextView actionModeView = (ActionBarContextView) actionModeViewField.get(delegate);
                ViewUtils.setTopMargin(actionModeView, statusBarHeight);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the theme to a checker that is created on the first call and reused afterwards.
     */
    public void applyTheme2(final ThemeData theme) {
        if (themeHelper == null)
            themeHelper = new ThemeLicenseChecker(this);
        themeHelper.checkTheme(theme);
    }

    public abstract int getLayoutResId();

    /**
     * Maps a non-negative index into 0..size-1: for example, index 7 with size 5 gives 2. size
     * must be non-zero, or the modulo throws ArithmeticException.
     */
    public static int wrapIndex(int index, int size) {
        return index % size;
    }

    /**
     * When the palette holds a single user colour, every index returns that colour. Requires
     * initColors to have run first.
     */
    public static int getColorByIndex(int index) {
        return colors[wrapIndex(index, colors.length)];
    }

    /**
     * The table has the same length as the palette, so an index maps to the filter of the colour
     * getColorByIndex returns for it.
     */
    public static ColorFilter getPrimaryColorFilter(int index) {
        return primaryColorFilters[wrapIndex(index, primaryColorFilters.length)];
    }

    public static ColorFilter getSecondaryColorFilter(int index) {
        return secondaryColorFilters[wrapIndex(index, secondaryColorFilters.length)];
    }

    /** Applies the language chosen in the settings to the resources of the given screen. */
    public static void updateLocale(Context context) {
        // Also replaces the JVM default locale, so formatting outside this context follows the
        // chosen language too. The configuration is edited on a copy and then applied through
        // updateConfiguration.
        Locale locale = new Locale(PrefFragment.getLanguage2());
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Builds cover data that carries only the palette colour for the given index.
     */
    public static CoverArt createColorInfo(int index) {
        return new CoverArt(null, getColorByIndex(index), null);
    }

    /**
     * Rebuilds the shared palette and both filter tables from the current theme and preferences.
     * Example: with averagecolor off, the palette is one entry taken from "intColor" (by default
     * the theme's first colour), so both tables have length 1. When changeCurrent is set,
     * currentColor and currentColorFilter are also picked from the playing index.
     */
    public static void initColors(boolean changeCurrent, ThemedActivity activity) {
        SharedPreferences sp = App.getPreferences();
        // Power saving disables per-cover colours only when "powercolors" is also on; the defaults
        // are read as shown.
        averageColorEnabled = sp.getBoolean("averagecolor", true) &&
                !(sp.getBoolean("powersaving", false) && sp.getBoolean("powercolors", true));
        int[] colors = ResourceUtils.getIntArray2(
                R.attr.default_colors, activity);
        if (averageColorEnabled)
            AbsMainActivity.colors = colors;
        else
            AbsMainActivity.colors = new int[]{sp.getInt("intColor", colors[0])};
        int size = AbsMainActivity.colors.length;
        primaryColorFilters = new ColorFilter[size];
        secondaryColorFilters = new ColorFilter[size];
        for (int i = 0; i < size; i++) {
            primaryColorFilters[i] = ColorUtils.createTintFilter(ColorUtils.darkenColor(AbsMainActivity.colors[i], 0.7f));
            secondaryColorFilters[i] = ColorUtils.createMultiplyFilter(AbsMainActivity.colors[i]);
        }
        if (changeCurrent) {
            int playingIndex = PlayingService.getCurrentIndex();
            AbsMainActivity.currentColor = getColorByIndex(playingIndex);
            AbsMainActivity.currentColorFilter = AbsMainActivity.getSecondaryColorFilter(playingIndex);
        }
        filterEdgeSaturation = ResourceUtils.getFraction2(
                R.attr.filter_edge_saturation, activity);
        filterMaxAdditionalValue = ResourceUtils.getFraction2(
                R.attr.filter_max_additional_value, activity);
        filterMinValue = ResourceUtils.getFraction2(
                R.attr.filter_min_value, activity);
    }

    /**
     * Shows at most one theme dialog: if a fragment with the tag already exists, nothing happens.
     * The activity is cast to ThemeSelectionListener, so a subclass calling this must implement
     * it.
     */
    public void showThemeDialog(String packageName) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment dialogFragment = fm.findFragmentByTag(ThemeDialog.class.getSimpleName());
        if (dialogFragment == null) {
            ThemeDialog themeDialog = ThemeDialog.newInstance(packageName);
            themeDialog.setSelectListener((ThemeSelectionListener) this);
            themeDialog.showSafely(fm, ThemeDialog.class.getSimpleName());
        }
    }

    /**
     * Uses the tuning fractions loaded by initColors; before the first call to it they are all
     * 0.0.
     */
    public static int getAverageBitmapColor(Bitmap bitmap) {
        return ColorUtils.colorFromBitmap(bitmap,
                filterEdgeSaturation, filterMaxAdditionalValue, filterMinValue);
    }

    public abstract void attachListener(ColorFilterListener listener);

    public abstract void detachListener(ColorFilterListener listener);

    public abstract void purchaseTheme(ThemeData theme);

    public abstract void onInstalledPluginSelected();

    public abstract void refreshCurrentFragment();

    public static void initImageLoader(Context context, ImageLoader imageLoader) {
        // Four loader threads and a 1 MiB LRU memory cache that keeps only one size per image. The
        // downloader uses connect and read timeouts of 4 s and 10 s, and the library's logging is
        // turned off.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(4)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(1048576))
                .imageDownloader(new BaseImageDownloader(context, 4000, 10000))
                .build();
        com.nostra13.universalimageloader.utils.L.disableLogging();
        imageLoader.init(config);
    }

    /**
     * Initialises the shared singleton on first use, so callers always get a loader that is ready.
     */
    public static ImageLoader getImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            initImageLoader(context, imageLoader);
        }
        return imageLoader;
    }

    /**
     * Prefers the theme's list_action_bar drawable and falls back to a plain colour drawable from
     * action_bar_background.
     */
    public static Drawable getActionBarDrawable(Activity activity) {
        Drawable backDrawable = ResourceUtils.getDrawableOrNull(R.attr.list_action_bar, activity);
        if (backDrawable == null)
            backDrawable =
                    new ColorDrawable(ResourceUtils.getColor2(R.attr.action_bar_background, activity));
        return backDrawable;
    }

    /**
     * The color argument only sets the status bar, darkened to 55%. The toolbar gets the cached
     * theme drawable, turned into a gradient when possible and filtered with the shared
     * currentColorFilter.
     */
    public void setActionBarColor(int color) {
        setStatusBarColor2(ColorUtils.darkenColor(color, 0.55f));
        if (actionBarBackground == null) {
            actionBarBackground = getActionBarDrawable(this);
            Drawable asGradient = ResourceUtils.colorToGradient(actionBarBackground);
            if (asGradient != null)
                actionBarBackground = asGradient;
        }
        actionBarBackground.setColorFilter(AbsMainActivity.currentColorFilter);
        toolbar.setBackgroundDrawable(actionBarBackground);
    }

    /**
     * Requests READ_PHONE_STATE with request code 23 when it is not granted. The answer comes back
     * through onRequestPermissionsResult, where a refusal opens PermissionDialog.
     */
    public static void ensureTheme(Activity activity) {
        int permissionCheck = ContextCompat.checkSelfPermission(activity,
                "android.permission.READ_PHONE_STATE");
        boolean gotReadPhoneState = permissionCheck == PackageManager.PERMISSION_GRANTED;
        if (!gotReadPhoneState) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_PHONE_STATE"},
                    23);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppLog.logInfo("permission, onRequestPermissionResult requestCode = " + requestCode
                + " permissions = " + Arrays.toString(permissions) + " grantResult = " + Arrays.toString(grantResults));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handlePermissionRequest(requestCode, permissions, grantResults);
            }
        }, 10);
    }

    /**
     * Code 23: a grant does nothing, and a refusal or an empty result shows PermissionDialog.
     * Codes 147 and 170: a grant runs rescanIfPermitted, and a refusal shows PermissionDialog with
     * the same code. Any other code is ignored.
     */
    protected void handlePermissionRequest(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 23:
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    break;
                }
                PermissionDialog.newInstance(23)
                        .showSafely(getSupportFragmentManager(), "PermissionDialog");
                break;
            case 147:
            case 170:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    rescanIfPermitted();
                else
                    PermissionDialog.newInstance(requestCode)
                            .showSafely(getSupportFragmentManager(), "PermissionDialog");
                break;
            default:
                break;
        }
    }

    /**
     * With no resolved licence, the theme is either queued with a wait toast or applied, depending
     * on two secure preference entries. An Unlocked licence closes the theme dialog and applies
     * the theme. Any other licence queues it and opens BuyDialog. isLicenseOld delays the apply by
     * 800 ms on the handler, and a queued theme is applied later by onLicenseResolved.
     */
    public void resolveThemeLicense(final ThemeData theme, final boolean isLicenseOld) {
        ResolvedLicense license = App.getInstance().license;
        if (license == null) {
            SecurePreferences spr = SecurePreferences.getInstance();
            if (!"".equals(spr.getString("dialog_license")) && !"".equals(spr.getString("promo"))) {
                queueTheme(theme, true);
            } else {
                if (isLicenseOld)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            applyTheme(theme);
                        }
                    }, 800);
                else {
                    applyTheme(theme);
                }
            }
        } else if (license == ResolvedLicense.Unlocked) {
            dismissThemeDialog();
            if (isLicenseOld)
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyTheme(theme);
                    }
                }, 800);
            else {
                applyTheme(theme);
            }
        } else {
            queueTheme(theme, false);
            BuyDialog.newInstanceWithProgress(false, getString(R.string.theme_for_paid),
                    false, "premiumTheme")
                    .showSafely(getSupportFragmentManager(), "BuyDialog");
        }
    }

    /**
     * Finds the dialog by the class-name tag that showThemeDialog uses; if none is showing,
     * nothing happens.
     */
    void dismissThemeDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ThemeDialog themeDialog = (ThemeDialog) fm.findFragmentByTag(ThemeDialog.class.getSimpleName());
        if (themeDialog != null) {
            themeDialog.dismiss();
        }
    }

    /**
     * A new call replaces any theme queued earlier.
     */
    protected void queueTheme(ThemeData theme, boolean needToast) {
        if (needToast)
            ToastUtils.showShort(getString(R.string.license_theme_wait));
        pendingTheme = theme;
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // Runs after the base setup so the toolbar and its layout params exist when the tablet
        // margin is applied.
        applyTabletMargin();
    }

    /**
     * Must run after setContentView, with the steps in this order: setupToolbar provides the
     * toolbar that initPullToRefresh and the margin steps use, and keyHandler is built before any
     * key event can reach onKeyDown.
     */
    public void initViews(Bundle savedInstanceState) {
        hidePermanentMenuKey();
        setupToolbar();

        startPlayingService();

        // Example: on a first launch with currentColor 0 and no saved state, the colour of the
        // playing track is chosen. After a rotation, the existing currentColor is kept.
        initColors(savedInstanceState == null && AbsMainActivity.currentColor == 0, this);

        shadowView = findViewById(R.id.actionBarShadow);
        if (savedInstanceState != null) {
            sleepDialog = (SleepDialog) getSupportFragmentManager().findFragmentByTag("SleepDialog");
        }
        menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentByTag("menuFragment");
        initPullToRefresh();
        initSlidingMenu();
        SharedPreferences sp = App.getPreferences();
        powerSaving = sp.getBoolean("powersaving", false);
        powerAnimations = sp.getBoolean("poweranimations", true);
        // Volume keys pass through this controller from onKeyDown, onKeyUp and onKeyLongPress; a
        // long press may call gestureListener.
        keyHandler = new VolumeKeyController(gestureListener, this);

        registerReceivers();
        AppLog.logInfo("initializer: translusent status bar = " + translucentStatusBar + " status bar height = " + statusBarHeight);
        // With a translucent status bar the window content starts at the top of the screen. The
        // toolbar, its shadow and the refresh container are therefore pushed down by the status
        // bar height.
        if (translucentStatusBar) {
            ViewUtils.addTopMargin(toolbar, statusBarHeight);
            ViewUtils.addTopMargin(shadowView, statusBarHeight);
            ViewUtils.setTopMargin(findViewById(R.id.ptr_container), statusBarHeight);
        }
        addTabletDivider();
    }

    /*
     * Makes the device report that it has no hardware menu key
     */
    protected void hidePermanentMenuKey() {
        // Any failure, such as the field not being present, is ignored and the device value stays
        // as it was.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ignored) {
        }
    }

    protected void startPlayingService() {
        // Started rather than bound, so the playback service keeps running on its own; later start
        // calls reach the instance already running.
        startService(new Intent(this, PlayingService.class));
    }

    /**
     * Reads the platform status_bar_height dimension and falls back to 35 dp when it is missing or
     * zero.
     */
    public static int getStatusBarHeight(Resources resources) {
        int result = 0;
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result <= 0 ? ResourceUtils.dpToPx(35) : result;
    }

    /**
     * Looks up the platform action_bar_container view by name; returns null when the window has no
     * such view.
     */
    public static View getActionBarContainer(Activity activity) {
        return activity.getWindow().getDecorView()
                .findViewById(activity.getResources().getIdentifier("action_bar_container", "id", "android"));
    }

    /**
     * Inserts a strip statusBarHeight tall, filled with statusBarBackgroundColor, into the
     * toolbar's parent, starting after the menu width on tablets. The layout params match the
     * parent type. The index is one before the toolbar; when the toolbar is the first child this
     * gives -1, which addView treats as appending at the end.
     */
    protected void addAboveStatusView() {
        ViewGroup parent = (ViewGroup) toolbar.getParent();
        aboveStatusView = new FrameLayout(this);
        aboveStatusView.setBackgroundColor(statusBarBackgroundColor);
        ViewGroup.MarginLayoutParams params;
        if (parent instanceof RelativeLayout) {
            params = new RelativeLayout.LayoutParams(0, 0);
        } else {
            params = new ViewGroup.MarginLayoutParams(0, 0);
        }
        params.height = statusBarHeight;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (ResourceUtils.isTablet()) {
            params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.slidingmenu_width);
        }
        AppLog.logInfo("viewAboveStatus params = " + params + " class = " + params.getClass());
        aboveStatusView.setLayoutParams(params);
        parent.addView(aboveStatusView, parent.indexOfChild(toolbar) - 1, params);
    }

    /**
     * Applies only when the theme defines status_bar_drawable: a view statusBarHeight tall showing
     * that drawable is added to the sliding menu. onCreate calls this on Lollipop and newer only.
     */
    private void addStatusBarDrawable() {
        int drawableRes = ResourceUtils.resolveAttrResId(R.attr.status_bar_drawable, this);
        if (drawableRes == 0)
            return;
        View statusBarBg = new View(this);
        RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
        statusBarBg.setBackgroundResource(drawableRes);
        getSlidingMenu().addView(statusBarBg, statusParams);
    }

    @SuppressLint("InlinedApi")
    protected void setupWindowFlags() {
        translucentStatusBar = Build.VERSION.SDK_INT >= 19 && ResourceUtils.getBoolean2(
                R.attr.status_bar_transparent, this);
        statusBarHeight = getStatusBarHeight(getResources());
        if (translucentStatusBar) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            // Only a plain ColorDrawable gives a status bar colour. Gradients and images leave
            // statusBarBackgroundColor unchanged and statusBarFromDrawable false.
            Drawable backDrawable = getActionBarDrawable(this);
            if (backDrawable != null && backDrawable instanceof ColorDrawable) {
                statusBarBackgroundColor = ((ColorDrawable) backDrawable).getColor();
                statusBarFromDrawable = true;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        } else if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            createTintManager();
        }
    }

    /**
     * Any failure while building the tint manager is logged and leaves it null, in which case
     * setStatusBarColor2 does nothing on KitKat.
     */
    private void createTintManager() {
        try {
            systemBarTint = new SystemBarTintManager(this);
            systemBarTint.setStatusBarTintEnabled(true);
            systemBarTint.setNavigationBarTintEnabled(false);
            systemBarTint.setStatusBarTintColor(Color.BLACK);
        } catch (Throwable err) {
            AppLog.logError(err);
            systemBarTint = null;
        }
    }

    /**
     * Tablets only, and only when the theme defines menu_tablet_divider and the layout has
     * relativeContainer. The divider lines up with the right edge of the menu and starts below the
     * toolbar. Example: with translucency, an actionBarSize of 112 px and a status bar of 48 px
     * give a top margin of 160 px.
     */
    protected void addTabletDivider() {
        if (!ResourceUtils.isTablet())
            return;
        int drawableRes = ResourceUtils.resolveAttrResId(R.attr.menu_tablet_divider, this);
        if (drawableRes == 0)
            return;
        View divider = null;
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeContainer);
        if (relativeLayout != null) {
            divider = new FrameLayout(this);
            divider.setBackgroundResource(drawableRes);
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            //noinspection ResourceType
            int actionBarSize = ResourceUtils.getDimensionPixelSize2(android.R.attr.actionBarSize, this);
            params.topMargin = translucentStatusBar ? (actionBarSize + statusBarHeight) : actionBarSize;
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.fragmentMenu);
            // Index 1 puts the divider right after the container's first child in drawing order.
            relativeLayout.addView(divider, 1, params);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setupWindowFlags();
        super.onCreate(savedInstanceState);
        updateLocale(this);
        try {
            LayoutInflater inflater = getLayoutInflater();
            View contentView = inflater.inflate(getLayoutResId(), null);
            setContentView(contentView);
            setBehindContentViewRes(R.layout.sliding_menu);
            initViews(savedInstanceState);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                addStatusBarDrawable();
        } catch (Throwable err) {
            handleThemeError(err);
        }
    }

    /**
     * Uses the compat check, so on systems without runtime permissions it reports the install-time
     * grant.
     */
    public boolean hasWriteStoragePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only refreshes the sleep dialog's timer display, and only when the dialog exists and is
     * visible; it does not dismiss it.
     */
    public void hideSleepDialog() {
        if (sleepDialog != null) {
            if (sleepDialog.isVisible()) {
                sleepDialog.refreshTimerDisplay();
            }
        }
    }

    public void onOptionalHook() {
    }

    /**
     * Package broadcasts reach the theme checker only after applyTheme2 has created it; broadcasts
     * that arrive earlier are dropped.
     */
    public void forwardIntent(Intent i) {
        if (themeHelper != null)
            themeHelper.onIntent(i);
    }

    /**
     * Quick scan. A toast is shown only if a scan time was recorded before, so the very first scan
     * is silent.
     */
    public void rescanMedia() {
        SharedPreferences preferences = App.getPreferences();
        startMediaScan(false,
                preferences.getLong("oldscantime4.967", 0) != 0);
    }

    /**
     * Skips the call when a worker thread is already running. Without external storage it shows a
     * toast and turns the indicator off only if nothing else is refreshing. Otherwise it raises
     * the refresh count, records the start time, clears the storage cache and starts the task;
     * onTaskFinished lowers the count again. fullScan false makes the task skip unchanged files.
     */
    public void startMediaScan(boolean fullScan, boolean toast) {
        if (WorkerThread.running)
            return;

        if (!TrackFiles.isExternalStorageMounted()) {
            ToastUtils.showShortRes(R.string.memory_not_available);
            if (refreshCount == 0) {
                pullToRefreshAttacher.setRefreshing(false);
            }
            return;
        }

        setRefreshing(true);
        SharedPreferences sharedPreferences = App.getPreferences();
        // Seconds since the epoch, the same unit as MediaStore's date_added, which
        // isMediaStoreUpdated compares against this value.
        long newOldScanTime = System.currentTimeMillis() / 1000;
        sharedPreferences.edit().putLong("oldscantime4.967", newOldScanTime).commit();
        StorageUtils.resetCache();
        MediaScanTask task = new MediaScanTask(!fullScan, toast);
        task.setListener(taskCallback);
        task.start();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void rescanIfPermitted() {
        boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            if (isMediaStoreUpdated(App.getPreferences())) {
                rescanMedia();
            }
        }
    }

    /**
     * Asks for the newest date_added among external audio entries. Example: a stored scan time of
     * 1000 and a newest entry of 1200 give true; a stored 0 makes any added audio count. A null or
     * empty cursor gives false, and the cursor is closed on both paths.
     */
    protected boolean isMediaStoreUpdated(SharedPreferences preferences) {
        boolean result = false;
        Cursor c = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"MAX(date_added)"}, null, null, null
        );
        if (c != null) {
            if (c.moveToLast()) {
                long oldScanTime = preferences.getLong("oldscantime4.967", 0);
                long newScanTime = c.getLong(0);
                c.close();
                AppLog.logInfo("isMediaStoreUpdated oldTime = " + oldScanTime +
                        " lastTime " + newScanTime + " updated = " + (oldScanTime < newScanTime));
                result = oldScanTime < newScanTime;
            } else {
                c.close();
            }
        }
        return result;
    }

    /**
     * Delivers the action to the playback service through startService, which starts the service
     * if needed.
     */
    public void startServiceAction(String action) {
        startService(new Intent(action).setClass(this, PlayingService.class));
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // The volume controller gets the key first; only keys it does not handle fall through to
        // the default handling.
        return keyHandler.handleKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return keyHandler.handleKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers mainReceiver again after an onStop. It is skipped on the first start because
        // registerReceivers has already registered it during creation.
        if (!receiversRegistered && mainReceiver != null) {
            receiversRegistered = true;
            LocalBroadcastManager
                    .getInstance(this).registerReceiver(mainReceiver, mainReceiverFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (receiversRegistered && mainReceiver != null) {
            LocalBroadcastManager
                    .getInstance(this).unregisterReceiver(mainReceiver);
            receiversRegistered = false;
        }
    }

    /**
     * Each shadow and fade setting is optional and read from theme attributes: a missing resource
     * disables the matching fade or leaves that shadow unset. Fade degrees are fraction resources
     * read with base 1, so 50% gives 0.5.
     */
    protected void initSlidingMenu() {
        slidingMenu = getSlidingMenu();
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setSlidingEnabled(true);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setFadingEdgeLength(ResourceUtils.dpToPx(20));
        slidingMenu.setBehindWidthRes(R.dimen.slidingmenu_width);
        slidingMenu.setOnOpenListener(this);
        int leftShadowRes = ResourceUtils.resolveAttrResId(R.attr.menu_sliding_left_shadow_drawable, this);
        if (leftShadowRes != 0) {
            slidingMenu.setInnerShadowDrawable(leftShadowRes);
            slidingMenu.setInnerShadowWidth(ResourceUtils.getDimensionPixelSize2(R.attr.menu_sliding_left_shadow_width, this));
        }
        int rightShadowRes = ResourceUtils.resolveAttrResId(R.attr.menu_sliding_right_shadow_drawable, this);
        if (rightShadowRes != 0) {
            slidingMenu.setOuterShadowDrawable(rightShadowRes);
            slidingMenu.setOuterShadowWidth(ResourceUtils.getDimensionPixelSize2(R.attr.menu_sliding_right_shadow_width, this));
        }
        int leftFadeRes = ResourceUtils.resolveAttrResId(R.attr.menu_sliding_left_fade_degree, this);
        if (leftFadeRes != 0) {
            slidingMenu.setFadeEnabled(true);
            slidingMenu.setFadeDegree(getResources().getFraction(leftFadeRes, 1, 1));
        } else {
            slidingMenu.setFadeEnabled(false);
        }
        int rightFadeRes = ResourceUtils.resolveAttrResId(R.attr.menu_sliding_right_fade_degree, this);
        if (rightFadeRes != 0) {
            slidingMenu.setContentFadeEnabled(true);
            slidingMenu.setContentFadeDegree(getResources().getFraction(rightFadeRes, 1, 1));
            int fadeColorRes = ResourceUtils.resolveAttrResId(R.attr.menu_sliding_right_fade_color, this);
            if (fadeColorRes != 0) {
                slidingMenu.setContentFadeColor(getResources().getColor(fadeColorRes));
            }
        } else {
            slidingMenu.setContentFadeEnabled(false);
        }
        // With gradient colours set, the status bar is first set to match the current menu state,
        // then follows every frame of the menu's movement through the canvas transformer.
        if (gradientColors != null) {
            updateStatusBarColor(slidingMenu.isMenuShowing() ? 1.0f : 0.0f);
            slidingMenu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
                @Override
                public void transformCanvas(Canvas canvas, float percentOpen) {
                    updateStatusBarColor(percentOpen);
                }
            });
        }
    }

    /**
     * Subclasses override this to claim the hardware menu key; returning false makes onKeyDown
     * report the key as not handled.
     */
    public boolean shouldShowMenu() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            handled = shouldShowMenu();
        } else if (!keyHandler.handleKeyDown(keyCode, event) &&
                !super.onKeyDown(keyCode, event))
            handled = false;
        return handled;
    }

    public void finishActivity() {
        finish();
    }

    /**
     * Shows the intro overlay with no toolbar items counted and no search view.
     */
    public void showShowCase(ShowCaseDialog.ShowCaseMode mode) {
        showShowCaseDialog(mode, 0, false);
    }

    /**
     * Closes the sliding menu when it is open, so the overlay is not shown behind it.
     */
    public void showShowCaseDialog(ShowCaseDialog.ShowCaseMode mode, int currentToolbarItemCount, boolean hasSearchView) {
        BaseDialog.showFragmentSafely(getSupportFragmentManager(), "ShowCaseDialog",
                ShowCaseDialog.newInstance(currentToolbarItemCount, mode, hasSearchView));
        if (slidingMenu.isMenuShowing())
            slidingMenu.toggle(true);
    }

    /**
     * A single attacher on the ptr_container frame serves every list fragment; the header measures
     * and fades the toolbar through createToolbarInfo.
     */
    protected void initPullToRefresh() {
        actionBarPullToRefresh = new uk.co.senab.actionbarpulltorefresh.library.AbcDefaultHeaderTransformer();
        actionBarPullToRefresh.setActionBarInfo(createToolbarInfo(toolbar));
        pullToRefreshAttacher =
                new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher(this,
                        new uk.co.senab.actionbarpulltorefresh.library.Options.Builder()
                                .headerTransformer(actionBarPullToRefresh)
                                .headerLayout(R.layout.default_header)
                                .refreshOnUp(true)
                                .build(),
                        (FrameLayout) findViewById(R.id.ptr_container));
        pullToRefreshColored = ResourceUtils.getBoolean2(
                R.attr.pull_to_refresh_colored, this);
        actionBarColored = ResourceUtils.getBoolean2(
                R.attr.action_bar_colored, this);
        actionBarPullToRefresh.setActionBarColored(actionBarColored);
        actionBarPullToRefresh.setProgressBarColored(true);

        // The fixed pull_to_refresh_color is used only when the theme does not want the progress
        // bar coloured by track.
        if (!pullToRefreshColored) {
            actionBarPullToRefresh.setProgressBarColor(ResourceUtils.getColor2(
                    R.attr.pull_to_refresh_color, this));
        }
        actionBarPullToRefresh.setProgressBarColored(pullToRefreshColored);
        // When the toolbar is not coloured by track, the status bar takes the theme's fixed
        // status_bar_color, if the theme defines one.
        if (!actionBarColored && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusBarColorRes = ResourceUtils.resolveAttrResId(R.attr.status_bar_color, this);
            if (statusBarColorRes != 0)
                setStatusBarColor2(getResources().getColor(statusBarColorRes));
        }
    }

    /**
     * The shared attacher's listener is replaced, so only the fragment attached most recently
     * receives refresh callbacks.
     */
    public void attachPullToRefresh(AbsListFragment fragment, PullToRefreshLayout layout) {
        pullToRefreshAttacher.setOnRefreshListener(fragment);
        layout.setPullToRefreshAttacher(pullToRefreshAttacher);
        layout.allChildrenArePullable();
    }

    /**
     * Adapter that lets the pull-to-refresh header measure the toolbar, fade every child view of
     * it, and read and set its elevation together with a vertical offset.
     */
    public static uk.co.senab.actionbarpulltorefresh.library.ActionBarInfo createToolbarInfo(final Toolbar toolbar) {
        return new uk.co.senab.actionbarpulltorefresh.library.ActionBarInfo() {
            @Override
            public float getActionBarHeight() {
                return toolbar.getHeight();
            }

            @Override
            public void setActionBarAlpha(float v) {
                int childCount = toolbar.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    toolbar.getChildAt(i).setAlpha(v);
                }
            }

            @Override
            public Object getActionBarContainer() {
                return ru.landaria.player.Helpers.ActionBarHelper.getToolbarElevation(toolbar);
            }

            @Override
            public void setActionBarContainerTranslationY(int translationY, Object elevation) {
                ru.landaria.player.Helpers.ActionBarHelper.setToolbarElevation(toolbar, (Float) elevation, translationY);
            }
        };
    }

    /**
     * A startVisibility of 0 fades the children in, from their current alpha to 1; any other value
     * fades them out, from 1 to 0. Children already at the target are skipped. With animation, all
     * fades run together for 200 ms; without it, the alpha is set at once. Example: a child at 0.4
     * with startVisibility 0 animates from 0.4 to 1.
     */
    public static void animateToolbarAlpha(final int startVisibility,
                                           final boolean animate,
                                           final Toolbar toolbar) {
        int childCount = toolbar.getChildCount();
        List<Animator> animators = null;
        if (animate)
            animators = new ArrayList<>();
        for (int i = 0; i < childCount; i++) {
            View childAt = toolbar.getChildAt(i);
            float start = startVisibility == 0 ? childAt.getAlpha() : 1.0f;
            float target = startVisibility == 0 ? 1.0f : 0.0f;
            if (childAt.getAlpha() == target)
                continue;
            if (animate) {
                animators.add(ObjectAnimator.ofFloat(childAt, "alpha", start, target));
            } else
                childAt.setAlpha(target);
        }
        if (animate && animators.size() > 0) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animators);
            set.setDuration(200);
            set.start();
        }
    }

    /**
     * Space that content must leave at the top for the status bar; it is 0 unless the status bar
     * is translucent.
     */
    public int getStatusBarOffset() {
        return translucentStatusBar ? statusBarHeight : 0;
    }

    private final VolumeListener gestureListener = new VolumeListener() {

        // VolumeKeyController has already set the stream volume.
        @Override
        public void onVolumeChanged(int change) {
        }

        // A long press of volume up or down changes the track (setting "onlongvolume").
        @Override
        public void onVolumeUp() {
            startServiceAction("ru.landaria.player.action.next");
        }

        @Override
        public void onVolumeDown() {
            startServiceAction("ru.landaria.player.action.previous");
        }

    };

    /**
     * On tablets the menu sits beside the content, so the toolbar starts after the menu width.
     */
    private void applyTabletMargin() {
        if (ResourceUtils.isTablet()) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.slidingmenu_width);
            toolbar.requestLayout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        handler.removeCallbacksAndMessages(null);
        if (pullToRefreshAttacher != null) {
            pullToRefreshAttacher.destroy();
        }

        if (systemReceiver != null)
            unregisterReceiver(systemReceiver);
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
        }
        if (vkReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(vkReceiver);
    }

    /**
     * Balances the setRefreshing(true) made in startMediaScan. A finished full scan (skipUnchanged
     * false) is followed by a quick scan with a toast.
     */
    protected void onTaskFinished(WorkerThread task) {
        setRefreshing(false);

        if (task instanceof MediaScanTask) {
            MediaScanTask mediaScanTask = (MediaScanTask) task;
            if (!mediaScanTask.skipUnchanged)
                startMediaScan(false, true);
        }
    }

    /**
     * Kept in a field so that every scan task started here reports back to onTaskFinished.
     */
    protected final ThreadFinishListener taskCallback = new ThreadFinishListener() {
        @Override
        public void onThreadFinished(WorkerThread task) {
            onTaskFinished(task);
        }
    };

    /**
     * Track changes refresh the menu, the sleep action refreshes the sleep dialog's timer, and
     * reload_image empties the image loader's memory cache. Subclasses can override this to add
     * actions before registerReceivers builds the filter.
     */
    protected void registerMainReceivers(MultipleBroadcastReceiver receiver) {
        receiver.add(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateMenu();
            }
        }, "ru.landaria.player.action.TrackChanged")
                .add(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        AbsMainActivity.this.onSleepDialogDismissed();
                    }
                }, "ru.landaria.player.action.sleep")
                .add(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        getImageLoader(AbsMainActivity.this).clearMemoryCache();
                    }
                }, "ru.landaria.player.action.reload_image");
    }

    protected void updateMenu() {
        if (menuFragment != null)
            menuFragment.refreshMenuItems();
    }

    /**
     * Logging out of VK refreshes the menu.
     */
    protected void registerVkReceiver(MultipleBroadcastReceiver receiver) {
        receiver.add(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateMenu();
            }
        }, "ru.landaria.player.action.vk_log_out");
    }

    protected void onSleepDialogDismissed() {
        hideSleepDialog();
    }

    protected void registerSystemReceivers(MultipleBroadcastReceiver receiver) {
        receiver.add(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                    }
                }, "com.landaria.player.lresponse", "ru.landaria.player.lresponse"
        ).add(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }
        }, Intent.ACTION_POWER_DISCONNECTED);
    }

    /**
     * Receiver for global broadcasts, registered through the context with the filter built from
     * the actions that registerSystemReceivers adds.
     */
    private void registerPlayerReceiver() {
        systemReceiver = new MultipleBroadcastReceiver();
        registerSystemReceivers(systemReceiver);
        registerReceiver(systemReceiver, systemReceiver.getIntentFilter());
    }

    /**
     * Builds each receiver's filter from the actions the register hooks add, so those hooks must
     * be complete before this runs. mainReceiver is registered here and flagged as registered, so
     * the first onStart skips it.
     */
    protected void registerReceivers() {
        mainReceiver = new MultipleBroadcastReceiver();
        registerMainReceivers(mainReceiver);
        mainReceiverFilter = mainReceiver.getIntentFilter();

        vkReceiver = new MultipleBroadcastReceiver();
        registerVkReceiver(vkReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(vkReceiver, vkReceiver.getIntentFilter());

        LocalBroadcastManager.getInstance(this).registerReceiver(mainReceiver, mainReceiverFilter);
        receiversRegistered = true;

        registerPlayerReceiver();

        registerPackageReceiver();
    }

    /**
     * Package add and remove broadcasts carry the package as a package: URI, so the filter needs
     * that data scheme to match them.
     */
    private void registerPackageReceiver() {
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                forwardIntent(intent);
            }
        };

        IntentFilter packageIntent = new IntentFilter();
        packageIntent.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageIntent.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageIntent.addDataScheme("package");
        registerReceiver(packageReceiver, packageIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setupActionBar(String title, int iconRes, boolean byMenu) {
        super.setupActionBar(title, iconRes, byMenu && !ResourceUtils.isTablet());
    }

    @Override
    protected void onToolbarNavigate() {
        if (ResourceUtils.isTablet())
            onBackPressed();
        else
            slidingMenu.toggle(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.itemSleepTimer:
                    // Kept in sleepDialog so that hideSleepDialog can refresh it; after
                    // recreation, initViews finds it again by the same tag.
                    sleepDialog = new SleepDialog();
                    sleepDialog.show(AbsMainActivity.this.getSupportFragmentManager(), "SleepDialog");
                    break;
                case R.id.itemSettings:
                    if (menuFragment.getSelectedItem() != ru.landaria.player.Datas.enums.MenuItem.Settings)
                        startActivityWithAnimation(PrefActivity.class);
                    else
                        showMenu();
                    break;
                case R.id.itemEqualizer:
                    if (menuFragment.getSelectedItem() != ru.landaria.player.Datas.enums.MenuItem.Equalizer)
                        startActivityWithAnimation(EqualizerActivity.class);
                    else
                        showMenu();
                    break;
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    /**
     * Started for a result with request code 729 and a custom transition; onActivityResult only
     * passes the result on to the base class.
     */
    public void startActivityWithAnimation(Class destination) {
        startActivityForResult(new Intent(this, destination), 729);
        overridePendingTransition(R.anim.activity_start_enter, R.anim.activity_start_exit);
    }

    @Override
    public void onOpen() {
        hideKeyboard();

        if (menuFragment != null) {
            menuFragment.updateCountPanel();
        }
    }

    protected void hideKeyboard() {
        // Acts only when a focused view with a window token exists; otherwise there is no keyboard
        // to close.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Stores the licence on the app instance, then shows or hides the trial marks; menuFragment
     * must already be set. A theme queued by resolveThemeLicense is applied only on Unlocked,
     * after the theme dialog is closed; with any other result it stays queued.
     */
    public void onLicenseResolved(ResolvedLicense license, boolean checkedNow) {
        AppLog.logInfo("onResolveLicense " + license);
        App.getInstance().license = license;
        if (license == ResolvedLicense.Unlocked) {
            menuFragment.hideTrial();
            if (pendingTheme != null) {
                BaseDialog baseDialog = (BaseDialog) getSupportFragmentManager().
                        findFragmentByTag(ThemeDialog.class.getSimpleName());
                if (baseDialog != null)
                    baseDialog.dismiss();
                applyTheme(pendingTheme);
                pendingTheme = null;
            }
        } else {
            menuFragment.showTrial();
        }
    }

    private static HashSet toHashSet(String[] values) {
        HashSet strings = new HashSet<>();
        Collections.addAll(strings, values);
        return strings;
    }

    /**
     * Removes duplicate paths without keeping their order. Example: ("a", "b", "a") gives two
     * entries in any order.
     */
    public static String[] uniqueStrings(String... values) {
        HashSet set = toHashSet(values);
        return (String[]) set.toArray(new String[set.size()]);
    }

    /**
     * Covers the folder, cache and download directories; when these overlap, the duplicates are
     * removed before the task runs.
     */
    public void requestPermissionsDefault() {
        requestPermissionsDialog(TrackFiles.getFolderTracksDir(false),
                TrackFiles.getVkCacheDir(),
                TrackFiles.getFolderTracksDownloadDir(false));
    }

    /**
     * Runs a TrackImporter over the given paths, with duplicates removed.
     */
    public void requestPermissionsDialog(String... paths) {
        runThemeTask(new TrackImporter(uniqueStrings(paths)));
    }

    /**
     * Same as requestPermissionsDialog, but runs a TrackScanner instead.
     */
    public void requestPermissionsSilently(String... paths) {
        runThemeTask(new TrackScanner(uniqueStrings(paths)));
    }

    // Runs the action in the background until the activity is destroyed; only one at a time
    private void runThemeTask(final IoAction ioAction) {
        // A second call while a task is running only shows a wait toast. The refresh count goes up
        // for the task and comes down on success or error; an error also shows its message.
        // Binding to DESTROY stops the result callbacks once the activity is gone.
        if (themeApplying) {
            ToastUtils.showShortRes(R.string.please_wait);
            return;
        }

        themeApplying = true;
        setRefreshing(true);
        BackgroundRunner.runInBackgroundBound(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                ioAction.execute();
                return null;
            }
        }, bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void result) {
                        themeApplying = false;
                        setRefreshing(false);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        themeApplying = false;
                        setRefreshing(false);
                        ToastUtils.showShort(throwable.getMessage());
                    }
                });
    }

    public static String getThemeKey(ThemeData theme) {
        // Example: package "p" with display name "Dark" gives the key "p_Dark".
        return joinKeyParts(theme.packageName, theme.displayName);
    }

    public static String joinKeyParts(String packageName, String themeName) {
        return packageName + "_" + themeName;
    }

    public void applyNewTheme(ThemeData theme, SecurePreferences preferences) {
        // Marks the theme as applied, saves it, and recreates the activity so that onCreate builds
        // the window and colours from the new theme. themeChanged records that this recreation
        // came from a theme change.
        AppLog.logInfo("theme: apply new theme call!!11 theme = " + theme);
        themeChanged = true;

        ThemeBoundKeyDialog.markThemeApplied(theme, preferences);
        saveTheme(theme);
        recreate();
    }

    public void setStatusBarColor2(int color) {
        // Lollipop sets the window colour directly; KitKat needs the tint manager created in
        // setupWindowFlags; older versions are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(color);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (systemBarTint != null)
                systemBarTint.setStatusBarTintColor(color);
        }
    }

    private void updateStatusBarColor(float percentOpen) {
        // percentOpen runs from 0 with the menu closed to 1 with it open, and chooses the blend
        // between the start and end gradient colours.
        setStatusBarColor2(ColorUtils.blendColor(gradientColors.startColor, gradientColors.endColor, percentOpen));
    }

    public static boolean isThemeApplied(String themeName) {
        // Reads the entry stored under the theme name plus "_theme_was_applied" and reports
        // whether it equals the empty string.
        SecurePreferences sp = SecurePreferences.getInstance();
        return "".equals(sp.getString(themeName + "_theme_was_applied"));
    }
}
