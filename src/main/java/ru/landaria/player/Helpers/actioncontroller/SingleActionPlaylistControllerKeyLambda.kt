/*
 * Calls onActionConfirmed with the position only when the stored key equals the playlist action
 * key. Any other key ignores the callback.
 */
package ru.landaria.player.Helpers.actioncontroller

internal class SingleActionPlaylistControllerKeyLambda(private val controller: SingleActionPlaylistController, private val key: String) : (Int) -> Unit {

    override operator fun invoke(position: Int) {
        if (key == PlaylistActionKeys.actionKey(SingleActionPlaylistController.Companion))
            controller.onActionConfirmed(position)
    }
}
