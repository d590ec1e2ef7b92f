/*
 * SeekBar turned vertical. The measure and size callbacks swap width and height, and drawing
 * rotates the canvas by −90 degrees, so the base class lays out a horizontal bar along the view's
 * height. Touches are turned into progress from the Y coordinate, with the top as the maximum. The
 * change listener is kept here rather than handed to SeekBar, and this class calls it itself from
 * setProgress and onTouchEvent.
 */
package ru.landaria.player.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        // Not passed to super, so SeekBar's own notifications never reach this listener.
        listener = onSeekBarChangeListener;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-runs the swapped size callback so the base class recomputes its thumb for the rotated
        // layout. A touch therefore reports each change twice: first here with fromUser false,
        // then from onTouchEvent with true.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        if (listener != null) {
            listener.onProgressChanged(this, progress, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int height = getHeight();
        // The top maps to max and the bottom to 0: max 100, height 200 and y = 50 give 100 − 25 =
        // 75.
        int clicked = getMax() - (int) (getMax() * event.getY() / height);
        int max = 100;
        // Clamped to 0..100, which covers touches that land above or below the view.
        if (clicked <= max) {
            clicked = clicked < 0 ? 0 : clicked;
        } else {
            clicked = max;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setPressed(true);
                setProgress(clicked);
                onSizeChanged(getWidth(), height, 0, 0);
                if (listener != null) {
                    listener.onProgressChanged(this, clicked, true);
                }
                break;
            // Any action other than down or move, not only up and cancel, ends tracking and clears
            // the pressed state.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            default:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                setPressed(false);
                invalidate();
                break;

        }
        // Consumes every event, so the whole gesture stays with this view.
        return true;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Swapping the sizes makes the base class lay out its track along the view's height.
        super.onSizeChanged(height, width, oldHeight, oldWidth);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Measures with the specs exchanged and then exchanges the result back, so the view's real
        // height becomes the bar's length.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Together with the shift, base-class x = 0 lands on the bottom edge and x = height lands
        // on the top edge.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

}
