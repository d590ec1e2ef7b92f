/*
 * After a successful network load, hides any error text and retry link and shows the fresh store
 * data.
 */
package ru.landaria.player.Activities

import android.view.View
import io.reactivex.functions.Consumer
import ru.landaria.player.Apis.models.StoreData

class LoadSuccessConsumer(private val activity: StoreActivity) : Consumer<StoreData> {
    override fun accept(storeData: StoreData?) {
        activity.textError.visibility = View.GONE
        activity.textTryAgain.visibility = View.GONE
        activity.applyData(storeData!!)
    }
}
