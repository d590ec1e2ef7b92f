/*
 * On each call, opens the private app file with the given name for writing, creating it or
 * overwriting it.
 */
package ru.landaria.player.Helpers

import android.content.Context
import java.io.FileOutputStream
import ru.landaria.player.App

class MarketingDialogImageStreamOpener(private val imageName: String) : () -> FileOutputStream {
    override fun invoke(): FileOutputStream {
        return App.getInstance().openFileOutput(imageName, Context.MODE_PRIVATE)
    }
}
