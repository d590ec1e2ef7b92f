/*
 * Presses or releases every view given at construction together, whichever view setPressedState
 * receives.
 */
package ru.landaria.player.Helpers;

import android.view.View;

public class MultiPressStateSetter extends PressStateSetter {
    protected final View[] views;

    public MultiPressStateSetter(View... views) {
        this.views = views;
    }

    @Override
    protected void setPressedState(View view, boolean pressed) {
        for (View target : views) {
            target.setPressed(pressed);
        }
    }
}
