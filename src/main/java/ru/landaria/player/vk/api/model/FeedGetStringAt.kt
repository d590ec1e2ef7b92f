/*
 * Function value that returns the string at a given index of a JSONArray.
 */
package ru.landaria.player.vk.api.model

import org.json.JSONArray

internal class FeedGetStringAt  : Function2<JSONArray, Int, String> {
    override fun invoke(p1: JSONArray, p2: Int): String {
        return p1.getString(p2)
    }
}
