package ru.landaria.player.Apis

import android.content.Context

import java.io.FileNotFoundException

import ru.landaria.player.App
import ru.landaria.player.vk.api.readString
import ru.landaria.player.vk.api.write

class FileKeyValueStore : KeyValueStore {
    override fun write(key: String, value: String) {
        // The key is used as a private file name, so it must not contain path separators. Each
        // write replaces the earlier content.
        App.getInstance().openFileOutput(key, Context.MODE_PRIVATE)
                .write(value)
    }

    @Throws(FileNotFoundException::class)
    override fun read(key: String): String? {
        // This throws FileNotFoundException for a key that was never written, rather than
        // returning null.
        return App.getInstance().openFileInput(key).readString()
    }
}
