/*
 * Sets up logging, preferences, analytics and the BASS audio library for the app. It also switches
 * the whole app between built-in styles and themes read from other installed packages. A theme
 * from a package is loaded by building a second AssetManager and Resources that hold both this
 * app's APK and the theme APK; getAssets, getResources and getTheme then return those instead of
 * the base ones. The theme choice is kept in SharedPreferences under the cur_theme_* keys and is
 * reapplied in onCreate. Static getters expose the single instance, the main-thread Handler, the
 * preferences and the trackers, and return null until attachBaseContext and onCreate have set
 * them.
 */
package ru.landaria.player;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.PurchaseVerifier;
import org.solovyev.android.checkout.RequestListener;

import proxy.ApiProxy;

import java.io.File;
import java.util.Collections;
import java.util.List;

import ru.landaria.player.Activities.ThemedActivity;
import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Datas.enums.ResolvedLicense;
import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.Dialogs.BasePackageDialog;
import ru.landaria.player.Dialogs.ThemeDialog;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.analytics.AnalyticsTracker;
import ru.landaria.player.Helpers.analytics.CompositeTracker;
import ru.landaria.player.Helpers.analytics.CrashlyticsTracker;
import ru.landaria.player.Helpers.analytics.GoogleAnalyticsTracker;
import ru.landaria.player.Helpers.analytics.params.AppInfoParams;
import ru.landaria.player.Helpers.analytics.params.ThemeParams;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.logging.ErrorTracker;
import ru.landaria.player.logging.LogComponents;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.StringUtils;

public class App extends Application {
    private static Handler mainHandler;
    private static ErrorTracker appComponent;
    private static AnalyticsTracker themeHelper;
    private static App instance;
    private static SharedPreferences preferences;
    /**
     * Wall-clock time at which onCreate ran; volatile so other threads see the write.
     */
    public static volatile long startTimeMillis;

    private WorkerThread currentTask;

    private int themeId;
    /**
     * Checksum of the theme source file when it was last loaded, or 0 after a built-in style;
     * restoreTheme reloads only when the file's current checksum differs from it.
     */
    private long themeSourceChecksum;
    private Resources.Theme theme;
    /**
     * Merged assets and resources of a theme from a package; both are null while a built-in style
     * is in use, which makes the overrides below fall back to the base context.
     */
    private AssetManager themeAssets;
    private Resources themeResources;
    public ResolvedLicense license;
    private Billing billing;

    public static App getInstance() {
        return instance;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static AnalyticsTracker getThemeHelper() {
        return themeHelper;
    }

    /**
     * Sets several BASS options, opens BASS with device -1 at the chosen sample rate, applies two
     * more options, then loads the decoder plugins.
     */
    public static void initBass(Context context) {
        BASS.BASS_SetConfig(27, 200);
        BASS.BASS_SetConfig(1, 30);

        BASS.BASS_SetConfig(45, 256 * 1024);
        BASS.BASS_SetConfig(23, 256 * 1024);
        BASS.BASS_SetConfig(52, 64 * 1024);

        int frequency = 48000;

        // The output sample rate property exists from API 17; older devices keep 48000, which is
        // also passed to parseIntOr as its alternative value.
        if (Build.VERSION.SDK_INT >= 17) {
            String frequencyString = ((AudioManager) context.getSystemService(AUDIO_SERVICE)).getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            frequency = StringUtils.parseIntOr(frequencyString, frequency);
        }

        BASS.BASS_Init(-1, frequency, 0);
        BASS.BASS_Start();
        BASS.BASS_SetConfig(15, 0);
        BASS.BASS_SetConfig(37, 0);

        loadBassPlugins(context);

        BASS_FX.BASS_FX_GetVersion();
    }


    public static void loadBassPlugins(Context context) {
        ApplicationInfo appinfo = context.getApplicationInfo();
        // With no ApplicationInfo, no plugin is loaded; each plugin is loaded on its own, so one
        // failing does not stop the rest.
        if (appinfo != null) {
            final String nativeLibraryDir = appinfo.nativeLibraryDir;
            loadPlugin(nativeLibraryDir, "/libbass_aac.so");
            loadPlugin(nativeLibraryDir, "/libbass_ape.so");
            loadPlugin(nativeLibraryDir, "/libbass_mpc.so");
            loadPlugin(nativeLibraryDir, "/libbassalac.so");
            loadPlugin(nativeLibraryDir, "/libbassflac.so");
            loadPlugin(nativeLibraryDir, "/libbassopus.so");
            loadPlugin(nativeLibraryDir, "/libbasswv.so");

        }
    }

    private static void loadPlugin(String nativeLibraryDir, String path) {
        // The result is only logged, never checked.
        int result = BASS.BASS_PluginLoad(nativeLibraryDir + "/" + path, 0);
        AppLog.logInfo("init: load plugin " + path + " result = " + result);
    }

    /**
     * In-app billing through Google Play, made on first use. The app's Play public key is not in
     * this tree: the library is given a placeholder, and the verifier passes no purchase.
     */
    public Billing getBilling() {
        if (billing == null)
            billing = new Billing(this, new Billing.DefaultConfiguration() {
                @Override
                public String getPublicKey() {
                    return "none";
                }

                @Override
                public PurchaseVerifier getPurchaseVerifier() {
                    return new PurchaseVerifier() {
                        @Override
                        public void verify(List<Purchase> purchases, RequestListener<List<Purchase>> listener) {
                            listener.onSuccess(Collections.<Purchase>emptyList());
                        }
                    };
                }
            });
        return billing;
    }

    public static SharedPreferences getPreferences() {
        return preferences;

    }

    public int getThemeId() {
        return themeId;
    }

    /**
     * Once a theme from a package is loaded, every caller using this context gets the merged
     * assets; otherwise it gets the base ones.
     */
    @Override
    public AssetManager getAssets() {
        return themeAssets != null ? themeAssets : super.getAssets();
    }

    public void applyDefaultTheme() {
        AppLog.logInfo("nullThemes");
        applyBuiltinTheme(R.style.Skin1_flat);
    }

    /**
     * Tracking runs on both paths, even when loading from the file fell back to the default theme,
     * and reports the requested id.
     */
    public void applyTheme(String path, int id, SharedPreferences prefs, String packageName) {
        if (TextUtils.isEmpty(path)) {
            applyBuiltinTheme(id);
        } else {
            loadThemeFromFile(new File(path), id, prefs, packageName);
        }
        themeHelper.trackParams(ThemeParams.forTheme(packageName, id));
    }

    /**
     * Reloads only when the stored file now has a checksum different from the one recorded at the
     * last load, e.g. after a built-in style (checksum 0) any readable file whose checksum is not
     * 0 is reloaded.
     */
    public void restoreTheme() {
        final SharedPreferences prefs = getPreferences();
        final String path = prefs.getString("cur_theme_path_1", null);
        final String packageName = prefs.getString("cur_theme_package_1", null);

        if (!TextUtils.isEmpty(path)) {
            final long currentChecksum = ApiProxy.checksum(new File(path));
            if (currentChecksum != themeSourceChecksum && packageName != null) {
                loadThemeFromFile(new File(path), prefs.getInt("cur_theme_id_1", 0), prefs, packageName);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A failure in initDensity is ignored so the configuration update still happens.
        try {
            ResourceUtils.initDensity();
        } catch (Throwable ignored) {}

        // themeResources was built from copied configuration and metrics, so it only follows the
        // change if updated here, using the base resources' current metrics.
        if (themeResources != null) {
            themeResources.updateConfiguration(newConfig, super.getResources().getDisplayMetrics());
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        return themeResources != null ? themeResources : super.getResources();
    }

    @Override
    public Resources.Theme getTheme() {
        return theme != null ? theme : super.getTheme();
    }

    /**
     * Any id other than the two built-in styles counts as custom, including 0.
     */
    public boolean isCustomTheme() {
        return themeId != R.style.ThemeBase && themeId != R.style.Skin1_flat;
    }

    public boolean isFlatTheme() {
        return themeId == R.style.Skin1_flat;
    }

    /**
     * Returns null for every other id, including themes loaded from packages.
     */
    public static String getThemeName(int themeId) {
        if (themeId == R.style.ThemeBase)
            return "Default";
        else if (themeId == R.style.Skin1_flat)
            return "Flat";

        return null;
    }

    // Manifest receivers may be made before onCreate (Robolectric makes them all at start), and
    // the widgets read the instance and log when their class loads: both are set up here.
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        initComponents();
    }

    @Override
    public void onCreate() {
        // In LeakCanary's analyzer process only super.onCreate runs, so the handler, preferences
        // and trackers stay null there.
        if (com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess((Context) this)) {
            super.onCreate();
            return;
        }
        com.squareup.leakcanary.LeakCanary.install(this);
        // Order matters. Handler and preferences must exist before theme code runs; the instance and
        // the logger (initComponents) are set in attachBaseContext, before AppLog is used.
        startTimeMillis = System.currentTimeMillis();
        mainHandler = new Handler();
        preferences = getSharedPreferences("main_pref", 0);

        // Same object as the static field; the local name shadows it.
        SharedPreferences preferences = getPreferences();

        // When this key is absent, flat built-in theme prefs are stored, and on Android 5.1
        // headsetpluggedplay is also turned off.
        if (!preferences.contains("time_on_first_open")) {
            ThemedActivity.saveThemePrefs(R.style.Skin1_flat, null, null, preferences);
            if ("5.1".equals(Build.VERSION.RELEASE)) {
                preferences.edit().putBoolean("headsetpluggedplay", false).apply();
            }
        }
        // A stored theme package naming the flat skin is rewritten to the built-in Skin1_flat
        // style with no path or package.
        if ("ru.landaria.player.skin.flat".equals(preferences.getString("cur_theme_package_1", null))) {
            // Заменяем
            ThemedActivity.saveThemePrefs(R.style.Skin1_flat, null, null, preferences);
        }


        // themeHelper must exist before trackParams below and before any later applyTheme call,
        // which tracks too.
        themeHelper = new CompositeTracker(new GoogleAnalyticsTracker(), new CrashlyticsTracker());
        themeHelper.initialize(this);
        restoreThemeFromPrefs(preferences);
        themeHelper.trackParams(new AppInfoParams());

        super.onCreate();

        // lockscreen stays unset unless the service lacks lockscreen support or the API is 21 or
        // higher; then it is set to false.
        if (!preferences.contains("lockscreen")) {
            if (!PlayingService.supportsLockscreen(this) || Build.VERSION.SDK_INT >= 21) {
                preferences.edit().putBoolean("lockscreen", false).apply();
            }
        }

        // Preloading runs off the main thread, and any exception is dropped so startup is not
        // affected.
        if (VkAccount.getInstance().isLoggedIn()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    VkApi api = VkApi.getInstance();
                    try {
                        api.preloadWithGroups();
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
    }

    public WorkerThread getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(WorkerThread currentTask) {
        this.currentTask = currentTask;
    }


    public static ErrorTracker getAppComponent() {
        return appComponent;
    }

    /**
     * Called from attachBaseContext; builds the static tracker, the AppLog logger and the
     * process-wide default uncaught exception handler from one LogComponents.
     */
    void initComponents() {
        LogComponents logComponents = Loggers.createFactory();
        appComponent = logComponents.createTracker(this);
        AppLog.setLogger(logComponents.createLogger());
        Thread.setDefaultUncaughtExceptionHandler(logComponents.createExceptionHandler(this));
    }

    /**
     * Synchronized on the App, so loads from restoreTheme, applyTheme and onCreate run one at a
     * time. The source is the given file if it exists and is readable, else the installed APK of
     * packageName. A missing package, a too-new build requirement, an unreadable APK or a null
     * package applies the default theme instead.
     */
    private synchronized void loadThemeFromFile(File themeFile,
                                                int resId,
                                                SharedPreferences prefs,
                                                String packageName) {
        final File themeSourceFile;
        if (themeFile != null && themeFile.exists() && themeFile.canRead()) {
            themeSourceFile = themeFile;
        } else if (packageName != null) {
            final int worksFromBuild;
            final String apkPath;
            try {
                final Context packageContext = createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                final ApplicationInfo applicationInfo = packageContext.getApplicationInfo();
                apkPath = applicationInfo.sourceDir;
                // works_from_build is an optional integer in the theme package, 0 when absent;
                // e.g. if it is 120 and getCurrentVersionCode returns 118, 118 < 120 and the
                // default theme is applied.
                final int resId2 = packageContext.getResources().getIdentifier("works_from_build", "integer", packageName);
                worksFromBuild = resId2 != 0 ? packageContext.getResources().getInteger(resId2) : 0;
            } catch (PackageManager.NameNotFoundException e) {
                applyDefaultTheme();
                return;
            }
            if (BasePackageDialog.getCurrentVersionCode() < worksFromBuild) {
                applyDefaultTheme();
                return;
            }
            themeSourceFile = new File(apkPath);
            if (!themeSourceFile.exists() || !themeSourceFile.canRead()) {
                applyDefaultTheme();
                return;
            }
            // commit writes synchronously, so the resolved APK path is stored before loading goes
            // on.
            prefs.edit().putString("cur_theme_path_1", apkPath).commit();

        } else {
            applyDefaultTheme();
            return;
        }

        try {
            // Builds an asset manager holding both the app's and the theme package's resources
            final AssetManager newAssets = AssetManager.class.getConstructor().newInstance();
            final ApplicationInfo appSourceFileInfo = getApplicationInfo();
            // The app APK is added first and the theme APK second, so the merged set holds both.
            // If either addAssetPath returns 0, nothing is assigned and the current theme stays as
            // it was, with no fallback.
            int cookie = (Integer) newAssets.getClass().getMethod("addAssetPath", String.class)
                    .invoke(newAssets, appSourceFileInfo.sourceDir);

            if (cookie != 0) {
                cookie = (Integer) newAssets.getClass().getMethod("addAssetPath", String.class)
                        .invoke(newAssets, themeSourceFile.getPath());

                if (cookie != 0) {
                    final Resources resources = getBaseContext().getResources();
                    // Copies of the base configuration and metrics, so the new Resources starts
                    // out matching the current display.
                    final Configuration config = new Configuration(resources.getConfiguration());
                    final DisplayMetrics metrics = new DisplayMetrics();
                    metrics.setTo(resources.getDisplayMetrics());

                    final Resources newResources = new Resources(newAssets, metrics, config);

                    // themeAssets and themeResources must be set before applyThemeResources, which
                    // calls getResources() and so builds the Theme from the merged resources.
                    themeSourceChecksum = ApiProxy.checksum(themeSourceFile);
                    themeAssets = newAssets;
                    themeResources = newResources;

                    final String theme = themeSourceFile.getPath();
                    applyThemeResources(resId, packageName, prefs);
                    com.crashlytics.android.Crashlytics.setString("cur_theme_path_1", theme);
                }
            }

        } catch (Throwable e) {
            // Reflection failures and anything thrown by applyThemeResources end here and apply
            // the default theme.
            applyDefaultTheme();
        }
    }

    /**
     * Clears all state of a theme from a package so the overrides use the base context, resets the
     * checksum to 0, and stores the style through MainActivity.saveThemePrefs with no path or
     * package.
     */
    private void applyBuiltinTheme(int resId) {
        themeSourceChecksum = 0;
        themeAssets = null;
        themeResources = null;
        theme = null;
        themeId = resId;
        setTheme(resId);
        MainActivity.saveThemePrefs(resId, null, null, getPreferences());
    }

    private void applyThemeResources(int resId, String packageName,
                                     SharedPreferences prefs) {
        themeId = resId;
        theme = getResources().newTheme();
        theme.applyStyle(resId, true);

        // Runs the first time the redline package is applied: it picks the last entry of
        // list_animations, e.g. length 5 gives pos 4. The presence of the flag, not its false
        // value, stops a repeat. An empty list gives pos -1, which throws into loadThemeFromFile's
        // catch and applies the default theme.
        if ("ru.landaria.player.skin.redline".equals(packageName) && !prefs.contains("hide_redline_list1")) {
            String[] animateList = getResources().getStringArray(R.array.list_animations);
            int pos = animateList.length - 1;
            prefs.edit()
                    .putBoolean("hide_redline_list1", false)
                    .putInt("animatelist_pos", pos)
                    .putString("animatelist", animateList[pos])
                    .apply();

        }
    }

    /**
     * With no stored path, only setTheme is called on the stored id (ThemeBase if none), leaving
     * prefs and the theme state untouched. Otherwise it checks the build requirement and
     * ThemeDialog.isPackageCompatible, then loads from the package's currently installed APK path
     * rather than the stored path.
     */
    private void restoreThemeFromPrefs(SharedPreferences prefs) {
        final String path = prefs.getString("cur_theme_path_1", null);
        final int resId = prefs.getInt("cur_theme_id_1", R.style.ThemeBase);

        if (TextUtils.isEmpty(path)) {
            themeId = resId;
            setTheme(resId);
            return;
        }

        final String packageName = prefs.getString("cur_theme_package_1", null);

        try {
            final String apkPath;
            final Context packageContext = createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            final ApplicationInfo applicationInfo = packageContext.getApplicationInfo();
            apkPath = applicationInfo.sourceDir;

            final int resId2 = packageContext.getResources().getIdentifier("works_from_build", "integer", packageName);
            final int worksFromBuild = resId2 != 0 ? packageContext.getResources().getInteger(resId2) : 0;
            if (BasePackageDialog.getCurrentVersionCode() < worksFromBuild ||
                    !ThemeDialog.isPackageCompatible(ApiProxy.getPackageInfo(getPackageManager(), packageName, 0))) {
                applyDefaultTheme();
            } else {
                loadThemeFromFile(new File(apkPath), resId, prefs, packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logError(e);
            applyDefaultTheme();
        }

    }
}
