/*
 * Drains the controller's run-now queue on its handler. Each step waits 10 ms, executes the
 * request, removes it, then schedules the first remaining entry.
 */
package ru.landaria.player.vk.api

internal class WebViewControllerExecuteRequestInQueue1(private val controller: WebViewController) : (JsRequest) -> Unit {
    override fun invoke(request: JsRequest) {
        controller.handler().postDelayed({
            controller.execute(request)
            controller.requestsToBeExecutedNow().remove(request)
            // The recursion stops once the queue is empty.
            if (controller.requestsToBeExecutedNow().size > 0)
                invoke(controller.requestsToBeExecutedNow().first)
        }, 10)
    }
}
