/*
 * Returns the shared handler that reports errors as short toasts.
 */
package ru.landaria.player.Utils

object ErrorsToastErrorHandler2 : (() -> ((Throwable) -> Unit)) {
    override fun invoke() = ErrorsToastErrorHandler21
}
