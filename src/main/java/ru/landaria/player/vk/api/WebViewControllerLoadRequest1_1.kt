/*
 * Sends the held request when the controller is ready. If the controller has no WebView yet, it
 * posts preparation to the handler and ignores the result and any error. Otherwise nothing
 * happens.
 */
package ru.landaria.player.vk.api

internal class WebViewControllerLoadRequest1_1(private val holder: WebViewController.LoadRequestAction) : () -> Unit {
    override fun invoke() {
        if (holder.controller.isReady())
            holder.controller.sendRequest(holder.request)
        else if (holder.controller.webView() == null) {
            holder.controller.handler().post {
                holder.controller.prepare().subscribe({},
                        { })
            }
        }
    }
}
