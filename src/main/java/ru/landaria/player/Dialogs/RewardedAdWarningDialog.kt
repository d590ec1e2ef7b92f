package ru.landaria.player.Dialogs

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import ru.landaria.player.Activities.BuyActivity
import ru.landaria.player.Activities.PrefActivity
import ru.landaria.player.Datas.events.MessageEvent
import ru.landaria.player.Helpers.Constants
import ru.landaria.player.Helpers.purchase.items.PurchaseItems
import ru.landaria.player.R

/**
 * Warning shown before a rewarded ad: buttonOK shows the ad through the host, removeAds opens
 * BuyActivity with removeAdsItem. The host returned by o() must be a PrefActivity, or the casts
 * here throw ClassCastException.
 */
class RewardedAdWarningDialog : AbsThemedDialog(), View.OnClickListener {
    override val layoutRes: Int
        get() = R.layout.dialog_ad_warning

    override val dialogWidth: Int
        get() = p().getDimensionPixelSize(R.dimen.new_playlist_width)

    /**
     * The ad is prepared when the dialog is created, before the user can press buttonOK.
     */
    override fun e(savedInstanceState: Bundle?) {
        super.e(savedInstanceState)
        (o() as PrefActivity).prepareRewardedAd()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.removeAds).setOnClickListener(this)
        view.findViewById<View>(R.id.buttonOK).setOnClickListener(this)
        (view.findViewById<View>(R.id.textSubTitle) as TextView).text = Html.fromHtml(c(R.string.rewarded_ad_warning_explanation_first) + "<br><br><i>" + c(R.string.rewarded_ad_warning_explanation_second) + "</i>")
        d(true)
        // Paired with EventBus.a().b(this) in k(); change both together.
        EventBus.a().a(this)
    }

    @Subscribe
    fun onMessageReceived(event: MessageEvent) {
        // Any other MessageEvent is ignored.
        if (event.message == Constants.dismissAdWarningMessage) {
            f()
        }
    }

    override fun k() {
        super.k()
        EventBus.a().b(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonOK -> {
                (o() as PrefActivity).showRewardedAd()
                e()
            }
            R.id.removeAds -> a(Intent(o(), BuyActivity::class.java).putExtra(Constants.buyItemExtraKey, PurchaseItems.removeAdsItem))
        }
    }
}
