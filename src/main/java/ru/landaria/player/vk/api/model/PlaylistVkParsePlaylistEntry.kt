/*
 * Builds a PlaylistVk from a positional array at a given index: owner id at 0, id at 1, title at
 * 2, follow hash at 4. The author stays null and the covers list stays empty.
 */
package ru.landaria.player.vk.api.model

import java.util.Collections
import org.json.JSONArray

internal class PlaylistVkParsePlaylistEntry  : Function2<JSONArray, Int, PlaylistVk> {
    override fun invoke(p1: JSONArray, p2: Int): PlaylistVk {
        val it = p1.getJSONArray(p2)
        return PlaylistVk(
                authorName = null,
                photos = Collections.emptyList(),
                id = it.getLong(1),
                ownerId = it.getLong(0),
                title = it.getString(2),
                followHash = it.getString(4)
        )
    }
}
