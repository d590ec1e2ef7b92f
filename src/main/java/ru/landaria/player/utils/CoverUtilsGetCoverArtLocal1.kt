/*
 * Resolves a cover URI for an audio file. When tag processing is on and a full lookup is asked
 * for, the embedded tag cover is tried first, and a cover-updated event is posted if one is found.
 * Otherwise the folder cover is used.
 */
package ru.landaria.player.Utils

import org.greenrobot.eventbus.EventBus

import ru.landaria.player.Datas.events.MessageEvent
import ru.landaria.player.Helpers.BundleKeys

internal class CoverUtilsGetCoverArtLocal1(
    private val processTag: Boolean,
    private val identifier: String,
    private val audioPath: String) : ((Boolean) -> String?) {

    override fun invoke(isFull: Boolean) = try {
        if (processTag && isFull) {
            val fromTag = ImageUtils.coverFromTag(identifier, audioPath)
            if (fromTag == null) {
                ImageUtils.toCoverUri(ImageUtils.coverFromFolder(audioPath))
            } else {
                EventBus.getDefault().post(MessageEvent(BundleKeys.coverUpdatedAction()))
                ImageUtils.toCoverUri(fromTag)
            }
        } else {
            ImageUtils.toCoverUri(ImageUtils.coverFromFolder(audioPath))
        }
    } catch (e: Throwable) {
        null
    }
}
