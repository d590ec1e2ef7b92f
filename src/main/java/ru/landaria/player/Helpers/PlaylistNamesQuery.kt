/*
 * Reads every row of the playlists table and returns the playlist column of rows whose type is 1,
 * in cursor order, skipping null names. The list is sized to the row count, and the cursor is
 * closed in finally even if reading throws.
 */
package ru.landaria.player.Helpers

import android.database.sqlite.SQLiteDatabase

class PlaylistNamesQuery(private val db: SQLiteDatabase) : () -> ArrayList<String?> {

    override fun invoke(): ArrayList<String?> {
        val c = db.query("playlists",
                null, null, null, null, null, null)
        try {
            val playlists = ArrayList<String?>(c.count)
            if (c.moveToFirst()) {
                do {
                    val type = c.getInt(c.getColumnIndex("type"))
                    val playlistName = if (type == 1)
                        c.getString(c.getColumnIndex("playlist"))
                    else null
                    if (playlistName != null) {
                        playlists.add(playlistName)
                    }
                } while (c.moveToNext())
            }
            return playlists
        } finally {
            c.close()
        }
    }
}
