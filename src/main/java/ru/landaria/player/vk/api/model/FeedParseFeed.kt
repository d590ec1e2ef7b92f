/*
 * Function value that passes a JSONObject to the Feed companion's parseFeed and returns the Feed.
 */
package ru.landaria.player.vk.api.model

import org.json.JSONObject

internal class FeedParseFeed(private val receiver: Feed.Companion) : Function1<JSONObject, Feed> {
    override fun invoke(p1: JSONObject) = receiver.parseFeed(p1)
}
