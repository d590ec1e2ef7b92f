package ru.landaria.player.Apis.models

/**
 * Anything matched by name() sees these lower-case constants exactly as written.
 */
enum class PaymentMethod {
    in_app,
    unlocker
}
