/*
 * Shows the error text and retry link when the network load fails, but only if no data is on
 * screen yet.
 */
package ru.landaria.player.Activities

import android.view.View
import io.reactivex.functions.Consumer
import ru.landaria.player.utils.ErrorMessages

class LoadErrorConsumer(private val activity: StoreActivity) : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        // A null adapter means nothing, cached or fresh, has been applied yet.
        if (activity.adapter == null) {
            activity.progressBar.visibility = View.GONE
            activity.textError.visibility = View.VISIBLE
            activity.textTryAgain.visibility = View.VISIBLE
            activity.textError.text = ErrorMessages.getErrorMessage(t!!)
        }
    }
}
