package ru.landaria.player.Apis.models

import com.squareup.moshi.Json

/**
 * The server's answer: the payload under "data".
 */
class ApiResponse<T>(@field:Json(name = "data") val data: T)
