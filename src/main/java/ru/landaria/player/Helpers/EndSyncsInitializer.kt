/*
 * Supplies a new, empty concurrent map from Int keys to nullable Int values.
 */
package ru.landaria.player.Helpers

import java.util.concurrent.ConcurrentHashMap

object EndSyncsInitializer : () -> ConcurrentHashMap<Int, Int?> {

    override fun invoke() = ConcurrentHashMap<Int, Int?>()
}
