/*
 * Chooses how a store row's action button looks from whether its item is installed. Installed
 * items are handed to BindInstallButton. Other items get an install button that opens the download
 * link. Invoking the object as a function runs bindInstallState.
 */
package ru.landaria.player.Activities

import android.view.View
import ru.landaria.player.Apis.models.StoreCategory
import ru.landaria.player.Apis.models.StoreEntryData
import ru.landaria.player.R
import android.support.v4.content.ContextCompat

class BindInstallState(val adapter: StoreAdapter,
                       private val isInstalled: InstalledCheck,
                       private val onItemInstalledAndAvailable: BindInstallButton,
                       private val holder: StoreViewHolder,
                       val category: StoreCategory?,
                       val item: StoreEntryData) : () -> Unit {
    override fun invoke() {
        bindInstallState()
    }

    fun bindInstallState() {
        if (isInstalled()) {
            this.onItemInstalledAndAvailable.bindInstallButton()
        } else {
            holder.textInstall.setBackgroundResource(R.drawable.store_install_bg)
            holder.textInstall.visibility = View.VISIBLE
            holder.textInstall.setText(R.string.common_google_play_services_install_button)
            holder.textInstall.setTextColor(ContextCompat.getColor(adapter.activity, R.color.store_button_buy_text))
            // The listener keeps this object so it can read the adapter, category and item when
            // the button is tapped.
            holder.textInstall.setOnClickListener(BindInstallStateClickListener(this))
        }
    }

}
