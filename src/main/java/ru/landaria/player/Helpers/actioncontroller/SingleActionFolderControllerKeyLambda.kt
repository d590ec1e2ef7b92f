/*
 * Routes a confirmed position to the folder controller by key. The file key turns the item's path
 * into a File for onFolderConfirmed, the item key passes the position to onItemConfirmed, and
 * other keys do nothing.
 */
package ru.landaria.player.Helpers.actioncontroller

import java.io.File

internal class SingleActionFolderControllerKeyLambda(private val controller: SingleActionFolderController, private val key: String) : (Int) -> Unit {

    override operator fun invoke(position: Int) {
        if (key == ActionKeys.fileActionKey(SingleActionFolderController.Companion))
            SingleActionFolderController.onFolderConfirmed(controller, File(controller.fragment.itemAt(position).path))
        else if (key == ActionKeys.itemActionKey(SingleActionFolderController.Companion))
            SingleActionFolderController.onItemConfirmed(controller, position)
    }
}
