/*
 * Creates a new SecurePreferences over the application instance on each call.
 */
package ru.landaria.player.Helpers

import ru.landaria.player.App

object SecurePreferencesInitializer : () -> SecurePreferences {

    override fun invoke(): SecurePreferences {
        return SecurePreferences(App.getInstance())
    }
}
