/*
 * Preference-change callback that sends the new boolean to the VK API's audio search setting in
 * the background, discarding the success result and passing any failure to the toast error
 * handler.
 */
package ru.landaria.player.vk.plugin

import ru.landaria.player.Utils.ErrorsToastErrorHandler21
import ru.landaria.player.Utils.async
import ru.landaria.player.vk.api.VkSocialApi

internal object ApplyPreferenceAction : (String, Boolean) -> Unit {
    override fun invoke(key: String, value: Boolean) {
        applyPreference(key, value)
    }

    fun applyPreference(key: String, value: Boolean) {
        VkSocialApi.instance.updateAudioSearch(value).async()
                .subscribe(IgnoreResult, ErrorsToastErrorHandler21.let { ErrorConsumer(it) })
    }
}
