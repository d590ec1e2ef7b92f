/*
 * Decides whether a paid theme may be used, then applies it or offers a purchase. checkTheme
 * either applies an already-applied theme at once when offline or starts a LicenseChecker. Results
 * return through the LicenseCallback methods, and license-result intents must be passed to
 * onIntent while a check runs. Some outcomes call verifyLicense, which reads stored keys from
 * SecurePreferences and starts a background server query. checkTheme sets the theme field that
 * later steps read, so it must be called first.
 */
package ru.landaria.player;

import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;

import ru.landaria.player.Apis.LandariaApi;
import ru.landaria.player.Datas.ThemeData;
import ru.landaria.player.Dialogs.BuyDialog;
import ru.landaria.player.Dialogs.ThemeDialog;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.LicenseCallback;
import ru.landaria.player.Helpers.LicenseChecker;
import ru.landaria.player.Helpers.SecurePreferences;
import ru.landaria.player.Helpers.analytics.params.UnlockParams;
import ru.landaria.player.Tasks.ContextTask;
import ru.landaria.player.utils.PlayerUtils;
import ru.landaria.player.utils.ToastUtils;

public class ThemeLicenseChecker implements LicenseCallback {

    final AbsMainActivity activity;
    /**
     * Stores per-theme values under getThemeKey(theme) plus a suffix such as _l, _k, _bind or
     * _unlocked.
     */
    final SecurePreferences preferences;
    ThemeData theme;
    /**
     * Null until startLicenseCheck; each new start replaces it.
     */
    private LicenseChecker licenseChecker;

    /**
     * Static bridge that lets ThemeLicenseChecker$1 reach the private server query; it only
     * forwards its arguments.
     */
    static boolean access$100(ThemeLicenseChecker checker, String key, String bind) throws IOException {
        return checker.queryLicenseServer(key, bind);
    }

    public ThemeLicenseChecker(AbsMainActivity activity) {
        this.activity = activity;
        preferences = SecurePreferences.getInstance();
    }

    public void checkTheme(ThemeData theme) {
        this.theme = theme;
        // Only no network combined with a theme already recorded as applied skips the check; any
        // other case starts it.
        if (!PlayerUtils.isNetworkAvailable() && AbsMainActivity.isThemeApplied(theme.displayName))
            applyTheme();
        else startLicenseCheck();
    }

    public void onIntent(Intent intent) {
        if (licenseChecker != null) licenseChecker.onLicenseResult(intent);
    }

    public void startLicenseCheck() {
        // A fresh LicenseChecker is made for the theme's package on each start, and the dialog's
        // refresh state is shown before the check begins.
        licenseChecker = new LicenseChecker(activity, theme.packageName, this);
        showThemeDialogRefresh();
        licenseChecker.checkLicense();
    }

    public void verifyLicense() {
        // The refresh state is hidden first and shown again only if a server query starts below.
        hideThemeDialog();

        String themeKey = AbsMainActivity.getThemeKey(theme);
        String licenseKey = preferences.getString(themeKey + "_l");
        String bindKey = preferences.getString(themeKey + "_bind");
        // An empty per-theme bind value falls back to the global "bind" entry.
        if (TextUtils.isEmpty(bindKey)) {
            bindKey = preferences.getString("bind");
        }
        // && binds tighter than ||, so a bind value alone is enough to proceed. Example: flag "no"
        // with bind "x" proceeds, while a missing flag with an empty bind leads to the buy dialog.
        if (licenseKey != null && licenseKey.equals("ok") || !TextUtils.isEmpty(bindKey)) {
            String key = preferences.getString(themeKey + "_k");
            // The buy dialog is offered only when both key and bind are null; otherwise both,
            // possibly null, go to the server task.
            if ((key == null) && (bindKey == null)) {
                showBuyDialog();
            } else {
                showThemeDialogRefresh();
                runLicenseTask(key, bindKey);
            }
        } else {
            showBuyDialog();
        }
    }

    @Override
    public void onErrorMessage(int reason, String msg) {
        AppLog.logInfo("onResponse_theme reason = " + reason + " msg = " + msg);
        if (activity.isActivityGone()) return;

        // A null message becomes empty so the toast text never contains "null".
        if (msg == null) msg = "";
        // Each known reason code has its own path: the first verifies stored keys and shows a
        // toast, the second marks the theme unlocked and applies it, and the third resets stored
        // state and then verifies. Any other code throws IllegalArgumentException.
        switch (reason) {
            case 475212:
                verifyLicense();
                ToastUtils.showShort(activity.getString(R.string.error_to_check_license) + " " + msg);
                break;
            case 551458:
                activity.dismissThemeDialog();
                preferences.putString(AbsMainActivity.getThemeKey(theme) + "_unlocked", "ok");
                applyTheme();
                break;
            case 698522:
                resetTheme();
                verifyLicense();
                break;
            default:
                throw new IllegalArgumentException("invalid response");
        }
    }

    @Override
    public void onError(int errorCode) {
        AppLog.logInfo("applicationError_theme errorCode = " + errorCode);
        if (activity.isActivityGone()) return;

        // A theme already recorded as applied is kept on error; otherwise the code is shown in a
        // long toast and stored keys are checked.
        if (AbsMainActivity.isThemeApplied(theme.displayName)) applyTheme();
        else {
            ToastUtils.showLong(activity.getString(R.string.error_to_check_license) + " " + errorCode);
            verifyLicense();
        }
    }

    /**
     * Sends the key, the device's android_id, the theme's display name and the bind value.
     */
    private boolean queryLicenseServer(String key, String bind)
            throws IOException {
        return LandariaApi.checkLicenseTheme(
                key,
                Settings.Secure.getString(activity.getContentResolver(), "android_id"),
                theme.displayName,
                bind);
    }

    private void runLicenseTask(String key, String bind) {
        // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of on
        // the default serial executor; key and bind become params[0] and params[1].
        ContextTask task = new ThemeLicenseChecker$1(this, activity);
        task.setCallback(new ThemeLicenseChecker$2(this));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{key, bind});
    }

    private void showThemeDialogRefresh() {
        // The dialog is found by its class's simple name used as the fragment tag; if it is not
        // showing, nothing happens.
        ThemeDialog d = (ThemeDialog) activity.getSupportFragmentManager().findFragmentByTag(ThemeDialog.class.getSimpleName());
        if (d != null) d.showRefresh();
    }

    final void showBuyDialog() {
        BuyDialog.newThemeInstance(theme, "paidTheme").showSafely(activity.getSupportFragmentManager(), BuyDialog.class.getSimpleName());
    }

    private void resetTheme() {
        // The applied marker is keyed by display name and the unlock marker by getThemeKey; both
        // are cleared before the event is tracked.
        preferences.putString(theme.displayName + "_theme_was_applied", "no");
        preferences.putString(AbsMainActivity.getThemeKey(theme) + "_unlocked", "");
        App.getThemeHelper().trackParams(UnlockParams.create());
    }

    final void applyTheme() {
        activity.applyNewTheme(theme, preferences);
        App.getThemeHelper().trackParams(UnlockParams.create());
    }

    final void hideThemeDialog() {
        // Only calls hideRefresh on a showing dialog; dismissing the dialog is done separately
        // through the activity.
        ThemeDialog d = (ThemeDialog) activity.getSupportFragmentManager().findFragmentByTag(ThemeDialog.class.getSimpleName());
        if (d != null) d.hideRefresh();
    }
}
