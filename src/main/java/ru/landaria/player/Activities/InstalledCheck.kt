/*
 * Tells whether a store item counts as installed; it can be called as a plain function.
 */
package ru.landaria.player.Activities

import ru.landaria.player.Apis.models.StoreEntryData
import ru.landaria.player.utils.PackageUtils

class InstalledCheck(private val adapter: StoreAdapter, private val item: StoreEntryData) : () -> Boolean {

    override fun invoke(): Boolean {
        return isInstalled()
    }

    fun isInstalled(): Boolean {
        // One installed package from the list is enough, and an item with no package names counts
        // as installed.
        return if (!item.packageNames.isEmpty()) {
            item.packageNames.any { PackageUtils.isPackageInstalledIn(adapter.activity, it) }
        } else true
    }

}
