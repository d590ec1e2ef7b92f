package ru.landaria.player.vk.api.model.enums;

import com.squareup.moshi.Json;

/**
 * Maps the JSON strings error and success to the upper-case constants ERROR and SUCCESS.
 */
public enum TariffChangeState {
    @Json(name = "error")
    ERROR,
    @Json(name = "success")
    SUCCESS
}
