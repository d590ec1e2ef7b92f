/*
 * Takes the nested JSONArray at a given index and parses it into a VkAudio with VkAudio.parse.
 */
package ru.landaria.player.vk.api.model

import org.json.JSONArray

internal class FeedParseAudio  : Function2<JSONArray, Int, VkAudio> {
    override fun invoke(p1: JSONArray, p2: Int): VkAudio {
        return VkAudio.parse(p1.getJSONArray(p2))
    }
}
