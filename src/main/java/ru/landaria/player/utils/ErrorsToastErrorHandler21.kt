/*
 * Shows a short toast with the message that ErrorMessages derives from the given error.
 */
package ru.landaria.player.Utils

import ru.landaria.player.utils.ErrorMessages
import ru.landaria.player.utils.ToastUtils

object ErrorsToastErrorHandler21 : ((Throwable) -> Unit) {
    override fun invoke(e: Throwable) {
        ToastUtils.showShort(ErrorMessages.getErrorMessage(e))
    }
}
