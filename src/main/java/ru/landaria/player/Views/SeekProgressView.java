package ru.landaria.player.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.landaria.player.Views.SeekableView;
import ru.landaria.player.Views.SeekableViewCallbacks;

/**
 * A straight seek bar: the track across the view's width, the secondary and the played part over
 * it from the left. Dragging along it sets the progress and reports it as from the user.
 */
public class SeekProgressView extends View implements SeekableView {
    private final Paint trackPaint = new Paint();
    private final Paint secondaryPaint = new Paint();
    private final Paint progressPaint = new Paint();
    private int progress;
    private int maxProgress = 100;
    private int secondaryPercent;
    private SeekableViewCallbacks callbacks;

    public SeekProgressView(Context context) {
        this(context, null);
    }

    public SeekProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x4DFFFFFF);
        secondaryPaint.setColor(0x80FFFFFF);
        progressPaint.setColor(0xFFFFFFFF);
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int value, boolean fromUser) {
        progress = Math.max(0, Math.min(value, maxProgress));
        invalidate();
        if (callbacks != null) {
            callbacks.onProgressChanged(this, progress, fromUser);
        }
    }

    @Override
    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    @Override
    public void setSecondaryProgress(int percent) {
        secondaryPercent = percent;
        invalidate();
    }

    @Override
    public void setSeekableViewCallbacks(SeekableViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Index 0 tints the played part, 1 the secondary part, 2 the track. */
    @Override
    public void setProgressColorFilter(int index, ColorFilter filter) {
        (index == 0 ? progressPaint : index == 1 ? secondaryPaint : trackPaint).setColorFilter(filter);
        invalidate();
    }

    @Override
    public void setFaded(boolean value) {
        setAlpha(value ? 0.5f : 1.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, height, trackPaint);
        canvas.drawRect(0, 0, width * secondaryPercent / 100f, height, secondaryPaint);
        canvas.drawRect(0, 0, maxProgress == 0 ? 0 : width * (float) progress / maxProgress, height, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (callbacks != null) {
                    callbacks.onStartTrackingTouch(this);
                }
                // fall through: the press itself seeks
            case MotionEvent.ACTION_MOVE:
                setProgress(Math.round(event.getX() * maxProgress / getWidth()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (callbacks != null) {
                    callbacks.onStopTrackingTouch(this);
                }
                return true;
        }
        return true;
    }
}
