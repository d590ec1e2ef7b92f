/*
 * Single-method callback for components that take an Intent to process.
 */
package ru.landaria.player.Helpers;

import android.content.Intent;

public interface IntentHandler {
    void handleIntent(Intent i);
}
