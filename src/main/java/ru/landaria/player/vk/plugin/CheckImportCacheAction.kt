/*
 * Defers the owner's import check by posting it to the owner's handler.
 */
package ru.landaria.player.vk.plugin

internal class CheckImportCacheAction(val owner: VkMenuComponent) : () -> Unit {
    override fun invoke() {
        postImportCheck()
    }

    fun postImportCheck() {
        owner.handler.post(CheckImportCacheRunnable(this))
    }

}
