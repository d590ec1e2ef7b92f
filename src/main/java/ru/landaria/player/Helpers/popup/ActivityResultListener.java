/*
 * Receives an activity result's request code, result code and data intent, and returns a boolean.
 */
package ru.landaria.player.Helpers.popup;

import android.content.Intent;

public interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent intent);
}
