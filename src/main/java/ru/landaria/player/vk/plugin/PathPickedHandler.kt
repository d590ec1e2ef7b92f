/*
 * Saves a picked path directly on the VkPrefComponent, ignoring any result whose request code is
 * not pathRequestCode.
 */
package ru.landaria.player.vk.plugin

internal class PathPickedHandler(private val owner: VkPrefComponent) : (String, Int) -> Unit {
    override fun invoke(path: String, i: Int) {
        onPathPicked(path, i)
    }

    fun onPathPicked(path: String, i: Int) {
        if (i == VkPrefComponent.pathRequestCode)
            owner.savePath(path)
    }
}
