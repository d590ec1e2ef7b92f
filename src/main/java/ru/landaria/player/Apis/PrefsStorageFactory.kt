package ru.landaria.player.Apis

/**
 * Each call returns a new preferences-backed store.
 */
object PrefsStorageFactory : () -> KeyValueStore {
    override fun invoke(): KeyValueStore {
        return createPrefsStorage()
    }

    fun createPrefsStorage(): KeyValueStore {
        return PrefsKeyValueStore()
    }
}
