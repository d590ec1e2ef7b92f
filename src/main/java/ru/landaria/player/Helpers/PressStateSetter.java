package ru.landaria.player.Helpers;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that passes a touched control's pressed state on to other views; the control
 * still handles the touch itself.
 */
public abstract class PressStateSetter implements View.OnTouchListener {

    protected abstract void setPressedState(View view, boolean pressed);

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressedState(view, true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressedState(view, false);
                break;
        }
        return false;
    }
}
