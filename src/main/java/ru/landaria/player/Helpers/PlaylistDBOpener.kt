/*
 * Returns the wrapped PlaylistDB's writable database on each call.
 */
package ru.landaria.player.Helpers

import android.database.sqlite.SQLiteDatabase

class PlaylistDBOpener(private val playlistDB: PlaylistDB) : () -> SQLiteDatabase {

    override fun invoke(): SQLiteDatabase {
        return playlistDB.writableDatabase
    }
}
