/*
 * Wraps the Profile companion's parseOneUserSearch as a function value from a JSONObject to a
 * Profile.
 */
package ru.landaria.player.vk.api.model

import org.json.JSONObject

internal class ProfileParseUserSearchProfile constructor(private val receiver: Profile.Companion) : Function1<JSONObject, Profile> {
    override fun invoke(p1: JSONObject) = receiver.parseOneUserSearch(p1)
}
