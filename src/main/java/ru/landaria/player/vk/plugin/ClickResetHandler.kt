/*
 * Reset callback for the preference click listener; it resets the component's saved path.
 */
package ru.landaria.player.vk.plugin

internal class ClickResetHandler(private val owner: VkPrefClickListener) : (Int) -> Unit {
    override fun invoke(i: Int) {
        onResetClicked(i)
    }

    fun onResetClicked(i: Int) {
        owner.component.resetPath()
    }
}
