/*
 * Adapts a position callback to SingleActionLocalListController.deleteFileAt, passing the owning
 * controller along with the position.
 */
package ru.landaria.player.Helpers.actioncontroller

internal class SingleActionLocalListControllerDeleteFileLambda(private val controller: SingleActionLocalListController) : (Int) -> Unit {

    override operator fun invoke(position: Int) {
        SingleActionLocalListController.deleteFileAt(controller, position)
    }
}
