/*
 * Reset callback bound directly to VkPrefComponent; each click resets its path.
 */
package ru.landaria.player.vk.plugin

internal class ResetClickHandler(private val owner: VkPrefComponent) : (Int) -> Unit {
    override fun invoke(i: Int) {
        onResetClicked(i)
    }

    fun onResetClicked(i: Int) {
        owner.resetPath()
    }
}
