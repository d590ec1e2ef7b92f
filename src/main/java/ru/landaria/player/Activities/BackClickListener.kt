/*
 * Finishes the given StoreActivity when its back button is clicked.
 */
package ru.landaria.player.Activities

import android.view.View

class BackClickListener(private val activity: StoreActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
