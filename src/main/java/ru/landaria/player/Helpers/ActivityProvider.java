/*
 * Supplies an Activity to callers through one getter.
 */
package ru.landaria.player.Helpers;

import android.app.Activity;

public interface ActivityProvider {
    Activity getActivity();
}
