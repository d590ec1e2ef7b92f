/*
 * Shows a view's press state on its parent instead; getParent must return a View.
 */
package ru.landaria.player.Helpers;

import android.view.View;

public class ParentPressStateSetter extends PressStateSetter {
    @Override
    protected void setPressedState(View view, boolean pressed) {
        ((View) view.getParent()).setPressed(pressed);
    }
}
