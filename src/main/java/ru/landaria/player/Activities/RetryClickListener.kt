/*
 * On a tap on the retry link, replaces the error views with the progress bar and loads the data
 * again.
 */
package ru.landaria.player.Activities

import android.view.View

class RetryClickListener(private val activity: StoreActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.textError.visibility = View.GONE
        activity.textTryAgain.visibility = View.GONE
        activity.progressBar.visibility = View.VISIBLE
        activity.loadData()
    }
}
