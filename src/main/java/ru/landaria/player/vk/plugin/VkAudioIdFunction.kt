/*
 * Maps a VkAudio to its compositeId string, for use wherever a function from track to key is
 * expected.
 */
package ru.landaria.player.vk.plugin

import ru.landaria.player.vk.api.model.VkAudio

internal object VkAudioIdFunction : (VkAudio) -> String {
    override fun invoke(o: VkAudio): String = getId(o)

    fun getId(o: VkAudio): String = o.compositeId
}
