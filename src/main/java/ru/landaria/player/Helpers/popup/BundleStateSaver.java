/*
 * Lets an object write its state into a Bundle and read it back after recreation.
 */
package ru.landaria.player.Helpers.popup;

import android.os.Bundle;

public interface BundleStateSaver {
    void restoreState(Bundle bundle);

    void saveState(Bundle bundle);
}
