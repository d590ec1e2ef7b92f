package ru.landaria.player.Apis

import android.annotation.SuppressLint

import ru.landaria.player.App

class PrefsKeyValueStore : KeyValueStore {
    @SuppressLint("ApplySharedPref")
    override fun write(key: String, value: String) {
        // commit() writes synchronously, so the value is stored before this returns.
        App.getPreferences()
                .edit()
                .putString(key, value)
                .commit()
    }

    override fun read(key: String): String? {
        // Returns null for a key that has never been stored.
        return App.getPreferences().getString(key, null)
    }
}
