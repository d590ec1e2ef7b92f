/*
 * Path-picker result callback for the preference click listener; it saves the path through its
 * component only when the request code is pathRequestCode.
 */
package ru.landaria.player.vk.plugin

internal class ClickPathPickedHandler(private val owner: VkPrefClickListener) : (String, Int) -> Unit {
    override fun invoke(path: String, i: Int) {
        onPathPicked(path, i)
    }

    fun onPathPicked(path: String, i: Int) {
        if (i == VkPrefComponent.pathRequestCode)
            owner.component.savePath(path)
    }
}
