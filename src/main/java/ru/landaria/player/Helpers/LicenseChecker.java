/*
 * Starts a service component in another package and reports its reply, or the lack of one, through
 * LicenseCallback. checkLicense starts the service by explicit component name and arms a 12-second
 * timeout. A reply is handled only when its Intent is passed to onLicenseResult, which cancels the
 * timeout and reports the outcome. Every action and extra name starts with the prefix computed
 * once in the constructor. The Handler belongs to the constructing thread, so the timeout callback
 * runs on that thread.
 */
package ru.landaria.player.Helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class LicenseChecker {
    private final Context context;
    private final String packageName;
    private String actionPrefix;
    final LicenseCallback callback;
    private Handler handler;
    private final Runnable timeoutTask = new LicenseTimeoutTask(this);

    public LicenseChecker(Context context, String packageName, LicenseCallback callback) {
        this.context = context.getApplicationContext();
        this.packageName = packageName;
        this.callback = callback;
        // The no-argument Handler uses the current thread's Looper, so the constructor must run on
        // a thread that has one.
        handler = new Handler();
        // Actions and extras are prefixed with the first part of the checked package name
        actionPrefix = packageName.substring(0, packageName.indexOf('.'));
        AppLog.logInfo("licenseActionsPrefix = " + actionPrefix);
    }

    public void checkLicense() {
        AppLog.logInfo("CHECK LICENSE CALL!!!! service = " + packageName + ".LService");
        // Cancels any pending timeout, so repeated calls leave only one armed.
        handler.removeCallbacks(timeoutTask);

        try {
            Intent intent = new Intent(actionPrefix + ".landaria.player.lasde394mf");
            intent.setComponent(new ComponentName(packageName, packageName + ".LService"));
            intent.putExtra(actionPrefix + ".landaria.player.EXTRA_PACKAGE", packageName);
            context.startService(intent);
        } catch (Exception e) {
            callback.onError(547893);
            return;
        }

        handler.postDelayed(timeoutTask, 12 * 1000);
    }

    public void onLicenseResult(Intent i) {
        String extraPackage = i.getStringExtra(actionPrefix + ".landaria.player.EXTRA_PACKAGE");
        AppLog.logInfo("onReceive ACTION_CHECK_LICENSE called!!! extraPackage = " + extraPackage
                + " checkedPackage = " + packageName);
        // Replies for another package, or with no package extra, are ignored and leave the timeout
        // running.
        if (!packageName.equals(extraPackage)) return;

        handler.removeCallbacks(timeoutTask);
        // -2 stands for a missing type extra; like any value other than 1 or -1, it leads to
        // onError(666).
        int ltype = i.getIntExtra(actionPrefix + ".landaria.player.EXTRA_LTYPE", -2);
        if (ltype == 1) {
            callback.onErrorMessage(i.getIntExtra(actionPrefix + ".landaria.player.EXTRA_CODE", 0),
                    i.getStringExtra(actionPrefix + ".landaria.player.EXTRA_MESSAGE"));
        } else if (ltype == -1) {
            callback.onError(i.getIntExtra(actionPrefix + ".landaria.player.EXTRA_CODE", 0));
        } else {
            callback.onError(666);
        }
    }
}
