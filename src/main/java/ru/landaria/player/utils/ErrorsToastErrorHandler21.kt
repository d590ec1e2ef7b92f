package ru.landaria.player.Utils

object ErrorsToastErrorHandler21 : ((Throwable) -> Unit) {
    override fun invoke(e: Throwable) {
        // Shows each error's message to the user as a toast.
        Toaster.show(Utils.errorMessage(e))
    }
}
