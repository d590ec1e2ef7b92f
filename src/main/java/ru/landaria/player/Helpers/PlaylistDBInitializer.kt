/*
 * Creates a new PlaylistDB bound to the application on each call.
 */
package ru.landaria.player.Helpers

import ru.landaria.player.App

object PlaylistDBInitializer : () -> PlaylistDB {

    override fun invoke() = PlaylistDB(App.get())
}
