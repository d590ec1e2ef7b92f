/*
 * Handles the outcome of the license query task. True dismisses the theme dialog and applies the
 * theme. False or null marks the theme as unlicensed in secure preferences, then hides the refresh
 * state and offers the purchase dialog. A message hides the refresh state and shows a toast.
 */
package ru.landaria.player;

import ru.landaria.player.Tasks.TaskListener;
import ru.landaria.player.utils.ToastUtils;

class ThemeLicenseChecker$2 implements TaskListener {
    ThemeLicenseChecker$2(ThemeLicenseChecker checker) {
        this.checker = checker;
    }

    @Override
    public void onResult(Object result) {
        handleLicenseResult((Boolean) result);
    }

    void handleLicenseResult(Boolean hasLicense) {
        if ((hasLicense != null) && hasLicense) {
            if (checker.activity.isActivityGone()) return;

            checker.activity.dismissThemeDialog();
            checker.applyTheme();
        } else {
            // These preference writes happen before the activity check, so they persist even if
            // the screen is already gone.
            String key = AbsMainActivity.getThemeKey(checker.theme);
            checker.preferences.putString(key + "_l", "no");
            checker.preferences.putString(key + "_bind", "");
            checker.preferences.putString(key + "_unlocked", "");
            if (checker.activity.isActivityGone()) return;

            checker.hideThemeDialog();
            checker.showBuyDialog();
        }
    }

    @Override
    public void onMessage(String msg) {
        if (checker.activity.isActivityGone()) return;

        checker.hideThemeDialog();
        ToastUtils.showShort(msg);
    }

    final ThemeLicenseChecker checker;
}
