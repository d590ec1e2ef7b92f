/*
 * Shows a themed warning before a rewarded ad plays and asks the host PrefActivity to preload that
 * ad. The OK button has the activity show the ad and closes the dialog, while the other button
 * opens BuyActivity with the remove-ads item. While its view exists, the dialog listens on the
 * default EventBus and closes when the dismiss message arrives.
 */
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

class RewardedAdWarningDialog : AbsThemedDialog(), View.OnClickListener {
    override fun getLayoutId(): Int = R.layout.dialog_ad_warning

    override fun getFixedWidth(): Int = resources.getDimensionPixelSize(R.dimen.new_playlist_width)

    /**
     * The host must be PrefActivity, since both this method and onClick cast the activity to it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as PrefActivity).prepareRewardedAd()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.removeAds).setOnClickListener(this)
        view.findViewById<View>(R.id.buttonOK).setOnClickListener(this)
        (view.findViewById<View>(R.id.textSubTitle) as TextView).text = Html.fromHtml(getString(R.string.rewarded_ad_warning_explanation_first) + "<br><br><i>" + getString(R.string.rewarded_ad_warning_explanation_second) + "</i>")
        retainInstance = true
        // This pairs with the unregister in onDestroyView, so messages arrive only while the view
        // exists.
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onMessageReceived(event: MessageEvent) {
        if (event.message == Constants.dismissAdWarningMessage) {
            // The message may arrive after the state is saved, so a plain dismiss could fail then.
            dismissAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonOK -> {
                (activity as PrefActivity).showRewardedAd()
                dismiss()
            }
            // The dialog stays open behind the purchase screen.
            R.id.removeAds -> startActivity(Intent(activity, BuyActivity::class.java).putExtra(Constants.buyItemExtraKey, PurchaseItems.removeAdsItem))
        }
    }
}
