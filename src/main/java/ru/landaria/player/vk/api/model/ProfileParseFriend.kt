/*
 * Builds a Profile from the friend array at a given index: id at 0, avatar at 1, link at 2, and
 * the unescaped name at 5.
 */
package ru.landaria.player.vk.api.model

import org.json.JSONArray
import ru.landaria.player.vk.api.unescape

internal class ProfileParseFriend  : Function2<JSONArray, Int, Profile> {
    override fun invoke(p1: JSONArray, p2: Int): Profile {
        val it = p1.getJSONArray(p2)
        return Profile(
                avatarUrl = it.getString(1),
                id = it.getLong(0),
                name = it.getString(5).unescape(),
                profileLink = it.getString(2)
        )
    }
}
