package ru.landaria.player.Helpers.billing.reasons;

/**
 * Why the purchase screen opens: a paid skin was picked (the source BuyDialog gets for it too).
 */
public final class PremiumThemeReason {
    public static String value() {
        return "premiumTheme";
    }
}
