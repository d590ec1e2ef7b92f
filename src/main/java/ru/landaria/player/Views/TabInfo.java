/*
 * Holds a tab's tag, fragment class and argument bundle, all fixed at construction. It also has a
 * fragment slot that can be set later.
 */
package ru.landaria.player.Views;

import android.os.Bundle;
import android.support.v4.app.Fragment;

final class TabInfo {
    final String tag;
    final Class type;
    final Bundle args;
    Fragment fragment;

    TabInfo(String tag, Class type, Bundle args) {
        this.tag = tag;
        this.type = type;
        this.args = args;
    }
}
