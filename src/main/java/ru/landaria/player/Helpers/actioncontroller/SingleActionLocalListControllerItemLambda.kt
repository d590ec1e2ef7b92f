/*
 * Writes an updated track back into the controller's audio list at the given position through
 * AudioOperations.replace. The cast throws ClassCastException if audios does not implement
 * AudioOperations.
 */
package ru.landaria.player.Helpers.actioncontroller

import ru.landaria.player.Datas.main.AudioOperations
import ru.landaria.player.Datas.main.LocalAudio

internal class SingleActionLocalListControllerItemLambda(private val controller: SingleActionLocalListController) : (Int, LocalAudio) -> Unit {

    override operator fun invoke(position: Int, localAudio: LocalAudio) {
        (controller.audios as AudioOperations).replace(position, localAudio, true)
    }
}
