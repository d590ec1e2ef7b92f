package ru.landaria.player.Apis

/**
 * The last answers of the app's server, kept in files so they show while the server can't be
 * reached. get throws FileNotFoundException for a key never put.
 */
class ApiCache(private val store: KeyValueStore) {
    fun put(key: String, value: String) = store.write(key, value)

    fun get(key: String): String? = store.read(key)
}

fun apiCache() = ApiCache(FileStorageFactory())
