/*
 * Names three profile filters, any, groups and users, whose @Json names equal the constants.
 */
package ru.landaria.player.vk.api.model.enums;

import com.squareup.moshi.Json;

public enum ProfileType {
    @Json(name = "any")
    any,
    @Json(name = "groups")
    groups,
    @Json(name = "users")
    users,
}
