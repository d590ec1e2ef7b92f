/*
 * When reading the cached store data fails, shows the progress bar and starts the network load.
 */
package ru.landaria.player.Activities

import android.view.View
import io.reactivex.functions.Consumer

internal class CachedDataErrorConsumer(private val activity: StoreActivity) : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        activity.progressBar.visibility = View.VISIBLE
        activity.loadData()
    }
}
