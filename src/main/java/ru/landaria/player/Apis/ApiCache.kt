package ru.landaria.player.Apis

import android.text.format.DateUtils
import com.squareup.moshi.JsonAdapter
import io.reactivex.Observable
import java.io.IOException

/**
 * The last answers of the app's server, kept in files so they show while the server can't be
 * reached. get throws FileNotFoundException for a key never put.
 */
class ApiCache(private val store: KeyValueStore) {
    fun put(key: String, value: String) = store.write(key, value)

    fun get(key: String): String? = store.read(key)
}

fun apiCache() = ApiCache(FileStorageFactory())

/** How cached() answers: from the server, with its last saved answer standing in when it fails. */
enum class CacheMode { NETWORK_FIRST }

fun defaultCacheMode() = CacheMode.NETWORK_FIRST

/** How long a saved answer may stand in for the server. */
fun defaultCacheTime(): Long = DateUtils.WEEK_IN_MILLIS

/**
 * Saves each answer of the source under key; when the source fails, the answer saved less than
 * cacheTime ago is given instead, else the error.
 */
fun <T> Observable<T>.cached(key: String, mode: CacheMode, cacheTime: Long,
                             adapter: JsonAdapter<T>): Observable<T> {
    val cache = apiCache()
    return doOnNext {
        cache.put(key, adapter.toJson(it))
        cache.put("$key.time", System.currentTimeMillis().toString())
    }.onErrorResumeNext { error: Throwable ->
        val saved = try {
            if (System.currentTimeMillis() - cache.get("$key.time")!!.toLong() < cacheTime)
                adapter.fromJson(cache.get(key)!!)
            else null
        } catch (e: IOException) {
            null
        }
        if (saved != null) Observable.just(saved) else Observable.error(error)
    }
}
