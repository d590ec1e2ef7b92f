/*
 * Handles a tap on the install button by opening the item's download link with a view intent. It
 * does this for every category except themes, and only when the link is non-empty.
 */
package ru.landaria.player.Activities

import android.content.ActivityNotFoundException
import android.view.View
import ru.landaria.player.utils.IntentUtils

class BindInstallStateClickListener(private val outer: BindInstallState) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (outer.category?.name != "themes") {
            val downloadUrl = outer.item.downloadUrl
            if (downloadUrl != null && downloadUrl.isNotEmpty()) {
                try {
                    outer.adapter.activity.startActivity(IntentUtils.buildViewIntent(downloadUrl))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }

            }
        }
    }

}
