/*
 * Reads the JSON that CacheStoreDataFunction saved in the api cache and parses it back into
 * StoreData.
 */
package ru.landaria.player.Activities

import ru.landaria.player.Apis.LandariaApi
import ru.landaria.player.Apis.apiCache
import ru.landaria.player.Apis.models.StoreData
import java.util.concurrent.Callable

object CachedStoreDataCallable : Callable<StoreData> {
    override fun call(): StoreData? {
        return loadCachedData()
    }

    /**
     * A null parse result becomes an exception, so the observable reports an error to
     * CachedDataErrorConsumer.
     */
    private fun loadCachedData(): StoreData = LandariaApi.moshi.adapter(StoreData::class.java).fromJson(apiCache().get("store_data_cache")) ?: throw NullPointerException("cache is null")

}
