/*
 * Hides the progress bar when store data arrives; StoreActivity runs it in doOnNext, before the
 * success consumer.
 */
package ru.landaria.player.Activities

import android.view.View
import io.reactivex.functions.Consumer
import ru.landaria.player.Apis.models.StoreData

class ProgressHideConsumer(private val activity: StoreActivity) : Consumer<StoreData> {
    override fun accept(storeData: StoreData?) {
        activity.progressBar.visibility = View.GONE
    }
}
