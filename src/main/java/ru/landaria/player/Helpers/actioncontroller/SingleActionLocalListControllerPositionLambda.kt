/*
 * Forwards a position to SingleActionLocalListController.deleteFileAt, together with the
 * controller this callback was built for.
 */
package ru.landaria.player.Helpers.actioncontroller

internal class SingleActionLocalListControllerPositionLambda(private val controller: SingleActionLocalListController) : (Int) -> Unit {

    override operator fun invoke(position: Int) {
        SingleActionLocalListController.deleteFileAt(controller, position)
    }
}
