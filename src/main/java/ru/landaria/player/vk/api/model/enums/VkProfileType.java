package ru.landaria.player.vk.api.model.enums;

import com.squareup.moshi.Json;

/**
 * Maps the lower-case JSON strings any, groups and users to upper-case constants.
 */
public enum VkProfileType {
    @Json(name = "any")
    ANY,
    @Json(name = "groups")
    GROUPS,
    @Json(name = "users")
    USERS
}
