/*
 * Binds the action button of a store row whose item counts as installed. Theme entries get an
 * apply button, and every other entry gets a greyed, unclickable installed label. Invoking the
 * object and calling bindInstallButton do the same thing, so it can be passed as a plain function.
 */
package ru.landaria.player.Activities

import android.view.View
import ru.landaria.player.Apis.models.StoreCategory
import ru.landaria.player.R
import android.support.v4.content.ContextCompat

class BindInstallButton(private val adapter: StoreAdapter, private val holder: StoreViewHolder, private val category: StoreCategory?) : () -> Unit {

    override fun invoke() {
        bindInstallButton()
    }

    fun bindInstallButton() {
        holder.textInstall.visibility = View.VISIBLE
        // The category is matched by name; a null category falls to the else branch and gets the
        // installed look.
        if (category?.name == "themes") {
            holder.textInstall.setBackgroundResource(R.drawable.store_install_bg)
            holder.textInstall.setText(R.string.apply)
            holder.textInstall.setTextColor(ContextCompat.getColor(adapter.activity, R.color.store_button_buy_text))
            holder.textInstall.setOnClickListener(BindInstallButtonClickListener)
        } else {
            holder.textInstall.background = RoundedBackground.create(ContextCompat.getColor(adapter.activity, R.color.store_button_inactive_bg), adapter.activity.resources.getDimension(R.dimen.store_bg_corner_radius))
            holder.textInstall.setText(R.string.store_installed)
            holder.textInstall.setTextColor(ContextCompat.getColor(adapter.activity, R.color.store_button_inactive_text))
            // Removes any listener left from earlier binding of this holder, so the label ignores
            // taps.
            holder.textInstall.setOnClickListener(null)
        }
    }

}
