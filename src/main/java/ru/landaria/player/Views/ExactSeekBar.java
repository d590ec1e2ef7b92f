/*
 * A SeekBar that steps instead of jumping. A tap away from the thumb moves progress by a twentieth
 * of the maximum toward the tap and notifies the listener as a user change. A tap on or near the
 * thumb goes to SeekBar for normal dragging. The jumping flag set on ACTION_DOWN makes the rest of
 * that gesture bypass SeekBar, and the thumb drawable and change listener are read from private
 * framework fields by reflection.
 */
package ru.landaria.player.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsSeekBar;

import java.lang.reflect.Field;

import ru.landaria.player.utils.ResourceUtils;

public class ExactSeekBar extends android.widget.SeekBar {
    private boolean jumping;

    public ExactSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                x = normalizeX(x);
                setPressed(true);
                int thumbCord = getThumbCord();
                if (isOnThumb(x, thumbCord)) {
                    jumping = false;
                    handled = super.onTouchEvent(event);
                } else {
                    jumping = true;
                    // The pressed state is shown for 50 ms as tap feedback.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setPressed(false);
                        }
                    }, 50);
                    // Example: max 100 gives a step of 5, so progress 40 with a tap left of the
                    // thumb becomes 35; with max below 20 the step is 0.
                    int dProgress = getMax() / 20;
                    int progress;
                    if (x < thumbCord)
                        progress = getProgress() - dProgress;
                    else
                        progress = getProgress() + dProgress;
                    setProgress(progress);
                    // Passes fromUser true, and uses getProgress so the listener sees the value
                    // after SeekBar's range clamping.
                    notifyProgressChanged(getProgress());
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!jumping) {
                    setPressed(false);
                    handled = super.onTouchEvent(event);
                }
                break;
            }
            default: {
                if (!jumping)
                    handled = super.onTouchEvent(event);
                break;
            }
        }
        return handled;
    }

    private boolean isOnThumb(float x, int thumbCord) {
        try {
            Field mThumbField = AbsSeekBar.class
                    .getDeclaredField("mThumb");
            mThumbField.setAccessible(true);
            Drawable mThumb = (Drawable) mThumbField.get(this);
            int size = mThumb.getIntrinsicWidth();
            int offset = ResourceUtils.dpToPx(10);
            // The hit area runs from 10 dp before the thumb coordinate to 10 dp past the thumb's
            // intrinsic width.
            return x >= thumbCord - offset && x <= size + thumbCord + offset;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // If the field cannot be read, every tap counts as on the thumb and SeekBar handles
            // it.
            return true;
        }
    }

    private int getThumbCord() {
        int progress = getProgress();
        int max = getMax();
        // The percent is an integer, so positions move in whole percents, and max 0 throws
        // ArithmeticException. Example: progress 37 of 200 gives 18, which on a 400-pixel track
        // gives 72.
        int percent = progress * 100 / max;
        return percent * (getWidth() - getPaddingLeft() - getPaddingRight()) / 100;
    }

    private float normalizeX(float x) {
        return x;
    }

    private void notifyProgressChanged(int progress) {
        try {
            Field mOnSeekBarChangeListener = android.widget.SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
            mOnSeekBarChangeListener.setAccessible(true);
            OnSeekBarChangeListener listener = (OnSeekBarChangeListener) mOnSeekBarChangeListener.get(this);
            listener.onProgressChanged(this, progress, true);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            // ignore
        }
    }

}
