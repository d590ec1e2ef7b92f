/*
 * Listens for connectivity broadcasts and asks the controller to reconnect when a network is
 * available. The first connectivity broadcast only sets a flag and triggers nothing, so a
 * reconnect needs a later change.
 */
package ru.landaria.player.vk.api

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import ru.landaria.player.Helpers.AppLog
import ru.landaria.player.utils.PlayerUtils

class WebViewControllerInitWebView2(private val controller: WebViewController): BroadcastReceiver() {

    private var firstCallNetwork = false

    override fun onReceive(context: Context, intent: Intent?) {
        // Broadcasts with no intent or no action are ignored.
        if (intent == null || intent.action == null)
            return
        when (intent.action) {
            ConnectivityManager.CONNECTIVITY_ACTION -> {
                AppLog.logDebug("js: onConnectivityChange firstCallNetwork = $firstCallNetwork, " +
                        "hasInternet = ${PlayerUtils.isNetworkAvailable()}, ${controller.isReady()}")
                // After the first call, a broadcast reconnects only while a network is available,
                // so losing the network does nothing here.
                if (!firstCallNetwork)
                    firstCallNetwork = true
                else if (PlayerUtils.isNetworkAvailable())
                    controller.reconnect()
            }
        }
    }
}
