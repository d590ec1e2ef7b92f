package ru.landaria.player.Apis.models

import com.squareup.moshi.Json

/**
 * A store category; entries point at it by id. The name "themes" marks the skins.
 */
class StoreCategory(@field:Json(name = "id") val id: String,
                    @field:Json(name = "name") val name: String)
