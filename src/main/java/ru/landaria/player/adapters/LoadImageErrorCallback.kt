package ru.landaria.player.Adapters

/**
 * Load errors are ignored and the image view is left as it is.
 */
object LoadImageErrorCallback : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
    }
}
