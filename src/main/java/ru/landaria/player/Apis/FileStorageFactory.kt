package ru.landaria.player.Apis

/**
 * Each call returns a new file-backed store.
 */
object FileStorageFactory : () -> KeyValueStore {
    override fun invoke(): KeyValueStore {
        return createFileStorage()
    }

    fun createFileStorage(): KeyValueStore {
        return FileKeyValueStore()
    }
}
