/*
 * Maps a storage id to the path of the child named id under the storage root.
 */
package ru.landaria.player.Utils

import java.io.File

object StorageUtilsGetPossibleSdCardsMarshmallow1 : (String) -> String {
    override fun invoke(id: String): String {
        return FileUtils.pathOf(File(StorageUtils.storageRoot, id))
    }

}
