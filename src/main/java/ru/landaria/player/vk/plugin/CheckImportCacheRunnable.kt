/*
 * Runnable that CheckImportCacheAction posts; when run, it starts the owner's import check.
 */
package ru.landaria.player.vk.plugin

internal class CheckImportCacheRunnable(private val action: CheckImportCacheAction) : Runnable {
    override fun run() {
        action.owner.runImportCheck()
    }
}
