package ru.landaria.player.Helpers.analytics.events;

/**
 * Names of the premium purchase screen's events; the code click is the one BuyDialog sends too.
 */
public final class EventNames {
    public static String buyScreenOpened() {
        return "openBuyScreen";
    }

    public static String inAppClicked() {
        return "openInAppPurchase";
    }

    public static String sitePurchaseClicked() {
        return "openSiteForPurchase";
    }

    public static String activationCodeClicked() {
        return "openActivationCodeDialog";
    }
}
