/*
 * Mapping step for the store request. It writes the response's data as JSON into the api cache
 * under store_data_cache, where CachedStoreDataCallable reads it back, and passes the data on
 * unchanged.
 */
package ru.landaria.player.Activities

import io.reactivex.functions.Function
import ru.landaria.player.Apis.LandariaApi
import ru.landaria.player.Apis.apiCache
import ru.landaria.player.Apis.models.ApiResponse
import ru.landaria.player.Apis.models.StoreData

object CacheStoreDataFunction : Function<ApiResponse<StoreData>, StoreData> {

    override fun apply(storeDataResponse: ApiResponse<StoreData>): StoreData {
        apiCache().put("store_data_cache", LandariaApi.moshi.adapter(StoreData::class.java).toJson(storeDataResponse.data))
        return storeDataResponse.data
    }
}
