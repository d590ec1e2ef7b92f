package ru.landaria.player.Apis

import java.io.FileNotFoundException

/**
 * Strings kept under a key.
 */
interface KeyValueStore {
    fun write(key: String, value: String)

    @Throws(FileNotFoundException::class)
    fun read(key: String): String?
}
