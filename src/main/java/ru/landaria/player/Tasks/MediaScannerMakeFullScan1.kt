/*
 * Clears the database, then saves the database manager's beginning folder path under the
 * "beginningfolder" preference, committed synchronously before returning.
 */
package ru.landaria.player.Tasks

import ru.landaria.player.App
import ru.landaria.player.Helpers.DatabaseManager

object MediaScannerMakeFullScan1 : () -> Unit {
    override fun invoke() {
        DatabaseManager.instance().clear(false)
        val pref = App.AppHolder.preferences()
        pref.edit().putString("beginningfolder", DatabaseManager.instance().beginningFolder().path()).commit()

    }
}
