/*
 * Reports how the player and the ExoBlur theme were unlocked, at orders 7 and 8.
 */
package ru.landaria.player.Helpers.analytics.params;

import ru.landaria.player.App;
import ru.landaria.player.Datas.enums.ResolvedLicense;
import ru.landaria.player.Helpers.SecurePreferences;
import ru.landaria.player.AbsMainActivity;

public final class UnlockParams extends ParamList {
    public UnlockParams(String exoBlurUnlocker, String playerUnlocker) {
        addParam(7, "playerUnlocker", playerUnlocker);
        addParam(8, "exoBlurThemeUnlocker", exoBlurUnlocker);
    }

    public static UnlockParams create() {
        String playerUnlocker = null;
        SecurePreferences pref = SecurePreferences.getInstance();
        // The player unlocker is set only when the license resolved to Unlocked. A stored promo of
        // "ok" marks activation by code, and any other value marks unlocking by app.
        if (App.getInstance().license == ResolvedLicense.Unlocked) {
            String promo = pref.getString("promo");

            playerUnlocker = "ok".equals(promo) ? "playerActivatedByCode" : "playerUnlockedByApp";
        }
        String exoBlurUnlocker = null;
        // The ExoBlur unlocker stays null unless that theme is applied, and ParamList then records
        // it as "null".
        if (AbsMainActivity.isThemeApplied("ExoBlur")) {
            String exoBlurState = pref.getString(AbsMainActivity.joinKeyParts("ru.landaria.player.skin.exoblur", "ExoBlur")) + "_l";

            exoBlurUnlocker = "ok".equals(exoBlurState) ? "ExoBlurActivatedByCode" : "ExoBlurUnlockedByApp";

        }
        return new UnlockParams(exoBlurUnlocker, playerUnlocker);
    }
}
