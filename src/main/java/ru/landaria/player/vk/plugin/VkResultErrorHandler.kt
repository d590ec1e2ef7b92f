/*
 * Error callback for a VK operation that shows a progress dialog: it dismisses the dialog, shows
 * the error through the toast handler, then reports the exception to Crashlytics.
 */
package ru.landaria.player.vk.plugin

import android.app.ProgressDialog
import com.crashlytics.android.Crashlytics
import ru.landaria.player.Utils.ErrorsToastErrorHandler21

internal class VkResultErrorHandler(private val progressDialog: ProgressDialog) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        onError(it)
    }

    fun onError(it: Throwable) {
        progressDialog.dismiss()
        ErrorsToastErrorHandler21(it)
        Crashlytics.logException(it)
    }
}
