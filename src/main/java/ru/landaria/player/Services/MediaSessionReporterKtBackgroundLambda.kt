/*
 * Singleton Intent callback whose invoke does nothing with the intent.
 */
package ru.landaria.player.Services

import android.content.Intent

object MediaSessionReporterKtBackgroundLambda : (Intent) -> Unit {

    override operator fun invoke(intent: Intent) {}
}
