package ru.landaria.player.Adapters

/**
 * Load failures are dropped here, so the view keeps whatever it already shows.
 */
object SetFieldErrorCallback : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {}
}
