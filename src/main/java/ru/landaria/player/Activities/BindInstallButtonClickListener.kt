/*
 * Shared stateless listener that BindInstallButton attaches to the themes apply button.
 */
package ru.landaria.player.Activities

import android.view.View

object BindInstallButtonClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
    }
}
