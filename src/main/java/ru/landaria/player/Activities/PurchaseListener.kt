package ru.landaria.player.Activities

import org.solovyev.android.checkout.EmptyRequestListener
import org.solovyev.android.checkout.Purchase

/**
 * Hears the end of the in-app purchase flow: only a purchase Google Play confirms (and whose
 * signature checks out) unlocks premium; a failed or cancelled one changes nothing.
 */
class PurchaseListener(private val activity: BuyActivity) : EmptyRequestListener<Purchase>() {
    override fun onSuccess(purchase: Purchase) {
        activity.unlockPremium()
    }
}
