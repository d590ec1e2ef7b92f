/*
 * Deletes the checked tracks from a VkAudios list, but only when the selection array has exactly
 * one flag per track in the list.
 */
package ru.landaria.player.vk.helpers

import ru.landaria.player.vk.plugin.VkAudios

internal class DeleteSelectedAction(private val selected: BooleanArray, private val audios: VkAudios) : () -> Unit {

    override fun invoke() {
        deleteSelected()
    }

    fun deleteSelected() {
        if (audios.count() == selected.size) {
            audios.removeChecked(selected)
        }
    }
}
