/*
 * Replaces the track at the given position in the controller's audio list with the passed
 * LocalAudio via AudioOperations.replace. The cast throws if audios is another type.
 */
package ru.landaria.player.Helpers.actioncontroller

import ru.landaria.player.Datas.main.AudioOperations
import ru.landaria.player.Datas.main.LocalAudio

internal class SingleActionLocalListControllerShowInfoLambda(private val controller: SingleActionLocalListController) : (Int, LocalAudio) -> Unit {

    override operator fun invoke(position: Int, localAudio: LocalAudio) {
        (controller.audios as AudioOperations).replace(position, localAudio, true)
    }
}
