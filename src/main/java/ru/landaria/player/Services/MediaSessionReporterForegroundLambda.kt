/*
 * Intent callback singleton whose invoke ignores the intent and does nothing.
 */
package ru.landaria.player.Services

import android.content.Intent

object MediaSessionReporterForegroundLambda : (Intent) -> Unit {

    override operator fun invoke(intent: Intent) {}
}
