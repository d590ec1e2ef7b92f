/*
 * Returns the string at a given index; PlaylistVkParsePlaylist uses it to read cover entries.
 */
package ru.landaria.player.vk.api.model

import org.json.JSONArray

internal class PlaylistVkParseAllPlaylistsVkPls  : Function2<JSONArray, Int, String> {
    override fun invoke(p1: JSONArray, p2: Int): String {
        return p1.getString(p2)
    }
}
