/*
 * Opens the purchase screen when invoked, tagging the Intent with the premium-theme reason as its
 * source.
 */
package ru.landaria.player.Dialogs

import android.content.Intent
import android.support.v4.app.FragmentActivity
import ru.landaria.player.Activities.BuyActivity
import ru.landaria.player.Helpers.Constants
import ru.landaria.player.Helpers.billing.reasons.PremiumThemeReason

internal class NeedToBuyThemeAction(private val activity: FragmentActivity) : (Int) -> Unit {
    /**
     * The which argument is ignored, so every choice starts the same purchase screen.
     */
    override operator fun invoke(which: Int) {
        activity.startActivity(Intent(activity, BuyActivity::class.java)
                .putExtra(Constants.EXTRA_SOURCE, PremiumThemeReason.value()))
    }
}
