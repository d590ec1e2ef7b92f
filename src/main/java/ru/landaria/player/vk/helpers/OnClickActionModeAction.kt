/*
 * Turns a click carrying an item index into a call to the controller's removeSelected, passing
 * along the track list and its selection flags captured at construction.
 */
package ru.landaria.player.vk.helpers

import ru.landaria.player.vk.api.model.VkAudio

internal class OnClickActionModeAction(private val controller: MultipleActionVkController,
                                      private val localAudios: List<VkAudio>,
                                      private val selected: BooleanArray) : (Int) -> Unit {
    override fun invoke(i: Int) {
        onClick(i)
    }

    fun onClick(i: Int) {
        controller.removeSelected(localAudios, selected)
    }
}
