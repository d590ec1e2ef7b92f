/*
 * A LinearLayout that guesses during measurement whether the soft keyboard is shown, and reports
 * the guess to a single registered listener. It remembers the last measured width and height. When
 * a new pass arrives at the same width, it compares the display height, the top of the window's
 * visible frame and the new height. Outside edit mode the context must be an Activity, because
 * both lookups cast it.
 */
package ru.landaria.player.Views.vk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class XLinearLayout extends LinearLayout {
    public XLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XLinearLayout(Context context) {
        super(context);
    }

    private KeyboardStateListener keyboardListener = null;

    /**
     * -1 means not yet measured, so the first pass only records the size and reports nothing.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;


    final Rect visibleFrame = new Rect();

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            // Only a height change at the same width is treated as a keyboard toggle
            if (lastHeight != -1 && lastWidth != -1 && lastWidth == widthSize) {
                ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
                int visibleScreenHeight = visibleFrame.top;
                int screenHeight = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getHeight();

                if (keyboardListener != null) {
                    // Example: display height 1920, frame top 50 and measured height 1200 leave
                    // 670, which is at least 128, so the keyboard counts as shown. A height of
                    // 1820 leaves 50 and counts as hidden. The listener is called on every
                    // same-width pass, even when the answer has not changed.
                    keyboardListener.onKeyboardStateChanged((screenHeight - visibleScreenHeight - heightSize) >= 128);
                }
            }
            // Recorded after the check, so the next pass compares against this one.
            lastWidth = widthSize;
            lastHeight = heightSize;

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setOnKeyboardStateListener(KeyboardStateListener listener) {
        keyboardListener = listener;
    }
}
