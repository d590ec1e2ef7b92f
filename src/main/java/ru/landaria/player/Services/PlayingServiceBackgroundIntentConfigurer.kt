package ru.landaria.player.Services

import android.content.Intent

class PlayingServiceBackgroundIntentConfigurer : (Intent) -> Unit {

	// Default intent setup: leaves the intent unchanged
	fun configureIntent(intent: Intent) {

	}

	/**
	 * Lets the shared instance be passed wherever an (Intent) -> Unit is expected.
	 */
	override fun invoke(p1: Intent) {
		configureIntent(p1)
	}

	companion object {
		val instance = PlayingServiceBackgroundIntentConfigurer()
	}
}
