package ru.landaria.player.Services

import android.content.Intent

class PlayingServiceForegroundIntentConfigurer : (Intent) -> Unit {

	// Default intent setup: leaves the intent unchanged
	fun configureIntent(intent: Intent) {

	}

	/**
	 * Calling the object as a function runs configureIntent, so both paths match.
	 */
	override fun invoke(p1: Intent) {
		configureIntent(p1)
	}

	companion object {
		val instance = PlayingServiceForegroundIntentConfigurer()
	}
}
