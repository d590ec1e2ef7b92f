package ru.landaria.player.Apis.models

import com.squareup.moshi.Json

/**
 * The store catalogue: its categories and the entries, each entry naming its category by id.
 */
class StoreData(@field:Json(name = "categories") val categories: List<StoreCategory>,
                @field:Json(name = "entries") val entries: List<StoreEntryData>)
