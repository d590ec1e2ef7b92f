/*
 * Shows the cached store data at once, then starts the network load to refresh it.
 */
package ru.landaria.player.Activities

import io.reactivex.functions.Consumer
import ru.landaria.player.Apis.models.StoreData

internal class CachedDataSuccessConsumer(private val activity: StoreActivity) : Consumer<StoreData> {
    override fun accept(data: StoreData?) {
        activity.applyData(data!!)
        activity.loadData()
    }
}
