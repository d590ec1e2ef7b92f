/*
 * Single-method callback that receives a ColorFilter reported as changed.
 */
package ru.landaria.player;

import android.graphics.ColorFilter;

public interface ColorFilterListener {
    void onColorFilterChanged(ColorFilter colorFilter);
}
