/*
 * Builds a group Profile from the array at a given index. The id at position 2 is negated, so a
 * stored 42 becomes id -42. The name and description are unescaped.
 */
package ru.landaria.player.vk.api.model

import org.json.JSONArray
import ru.landaria.player.vk.api.unescape

internal class ProfileParseGroup  : Function2<JSONArray, Int, Profile> {
    override fun invoke(p1: JSONArray, p2: Int): Profile {
        val it = p1.getJSONArray(p2)
        return Profile(
                avatarUrl = it.getString(4),
                description = it.getString(8).unescape(),
                id = -it.getLong(2),
                isGroup = true,
                name = it.getString(0).unescape(),
                profileLink = it.getString(3)
        )
    }
}
