/*
 * Builds a PlaylistVk from one playlist JSONObject. It unescapes the author name and title and
 * gathers the cover strings through parseArray with PlaylistVkParseAllPlaylistsVkPls.
 */
package ru.landaria.player.vk.api.model

import java.util.Collections
import org.json.JSONObject
import ru.landaria.player.vk.api.parseArray
import ru.landaria.player.vk.api.unescape

internal class PlaylistVkParsePlaylist : Function1<JSONObject, PlaylistVk> {
    override fun invoke(it: JSONObject): PlaylistVk {
        val editHash = it.optString("edit_hash")
        // If edit_hash is missing or empty, follow_hash is used instead and the playlist is marked
        // as not editable.
        val followHash = if (editHash.isNullOrEmpty()) it.optString("follow_hash") else editHash
        // id, owner_id and title are read with get, so a missing one throws JSONException; the
        // other fields fall back to defaults.
        return PlaylistVk(
                authorName = it.optString("author_name").unescape(),
                photos = it.optJSONArray("covers")?.parseArray(PlaylistVkParseAllPlaylistsVkPls()) ?: Collections.emptyList(),
                id = it.getLong("id"),
                ownerId = it.getLong("owner_id"),
                title = it.getString("title").unescape(),
                followHash = followHash,
                size = it.optInt("size"),
                isEditable = !editHash.isNullOrEmpty(),
                isFollowed = it.optBoolean("is_followed")
        )
    }
}
