/*
 * Rx success consumer that discards the Boolean result, so only the error callback acts.
 */
package ru.landaria.player.vk.plugin

import io.reactivex.functions.Consumer

internal object IgnoreResult : Consumer<Boolean> {
        override fun accept(value: Boolean) {}
}
