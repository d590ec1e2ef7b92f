/*
 * A round knob control: the pointer's position around the center becomes an angle kept between 37
 * and 323 degrees, and that span maps linearly onto progress 0..maxProgress. Touch changes go
 * through setAngle and report fromUser true, while setProgress reports false. A down event starts
 * tracking and release stops it. onDraw fills a pie wedge sweeping the angle from the bottom,
 * stretches the background or pressed bitmap over the view and rotates the thumb bitmap by the
 * same angle. Bitmaps are recycled on detach and decoded again on attach.
 */
package ru.landaria.player.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

public class CircularSeekBar extends View implements SeekableView {
    private final RectF arcBounds = new RectF();
    private final Paint arcPaint;
    private final Paint bitmapPaint;
    private final Paint thumbPaint;
    private final Matrix thumbMatrix;
    private final Matrix scaleMatrix;
    private Bitmap thumbBitmap;
    private Bitmap backgroundBitmap;
    private Bitmap pressedBitmap;
    private float centerX;
    private float centerY;
    private float radius;
    /**
     * Knob angle in degrees, measured clockwise from the bottom of the circle.
     */
    private int angle;
    private int maxProgress;
    private int progress;
    private SeekableViewCallbacks callback;
    /**
     * Selects the pressed background; set by touches on the ring and cleared by release.
     */
    private boolean pressed;

    @SuppressWarnings("UnusedDeclaration")
    public CircularSeekBar(Context context) {
        this(context, null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public CircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("SpellCheckingInspection")
    public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        angle = 270;
        maxProgress = 100;
        pressed = false;

        arcPaint = new Paint();
        arcPaint.setColor(getResources().getColor(R.color.lightness_bigger));
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(5);
        arcPaint.setStyle(Paint.Style.FILL);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        thumbMatrix = new Matrix();
        scaleMatrix = new Matrix();

        thumbBitmap = BitmapFactory.decodeResource(getResources(), ResourceUtils.resolveAttrResId(R.attr.equalizer_circle_main_image, context));
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), ResourceUtils.resolveAttrResId(R.attr.equalizer_circle_background_image, context));
        pressedBitmap = BitmapFactory.decodeResource(getResources(), ResourceUtils.resolveAttrResId(R.attr.equalizer_circle_background_image_pressed, context));
    }

    @SuppressWarnings("SameParameterValue")
    public int getAngle() {
        return angle;
    }

    @SuppressWarnings("SameParameterValue")
    void setAngle(int angle) {
        angle = clampAngle(angle);
        // Example with maxProgress 100: angle 180 gives (180 - 37) * 100 / 286 = 50.
        progress = (angle - 37) * maxProgress / 286;
        if (callback != null) {
            // The callback runs before angle is stored, so getAngle still returns the old value
            // inside it. This method does not invalidate; its caller does.
            callback.onProgressChanged(this, progress, true);
        }
        this.angle = angle;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    @Override
    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    @Override
    public void setSeekableViewCallbacks(SeekableViewCallbacks callback) {
        this.callback = callback;
    }

    @Override
    public void setProgressColorFilter(int color, ColorFilter filter) {
        // Only the arc is filtered; the bitmaps are drawn unchanged.
        arcPaint.setColorFilter(filter);
        invalidate();
    }

    @Override
    public void setSecondaryProgress(int secondaryProgress) {
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public void setProgress(int progress) {
        // Progress is kept as given even when the derived angle is clamped; for example, progress
        // 150 of 100 gives angle 466, clamped to 323.
        this.progress = progress;
        // Maps over the 37..323 span, matching setAngle. Division happens in ints before rounding,
        // and maxProgress 0 throws ArithmeticException.
        angle = 37 + Math.round(progress * 286 / maxProgress);
        angle = clampAngle(angle);
        invalidate();
        if (callback != null) {
            callback.onProgressChanged(this, progress, false);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // An enabled view draws thumb and arc at full alpha and a disabled one at 155.
        setFaded(enabled);
    }

    boolean faded = false;

    @Override
    public void setFaded(boolean faded) {
        this.faded = faded;
        if (faded) {
            thumbPaint.setAlpha(255);
            arcPaint.setAlpha(255);
        } else {
            thumbPaint.setAlpha(155);
            arcPaint.setAlpha(155);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, events are still consumed but change nothing.
        if (isEnabled()) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (callback != null) {
                        callback.onStartTrackingTouch(this);
                    }
                    handleTouch(x, y, false, false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    handleTouch(x, y, false, true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // actionUp makes handleTouch take its release branch, which sends
                    // onStopTrackingTouch.
                    handleTouch(x, y, true, false);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    public void release() {
        if (callback != null) {
            callback.onStopTrackingTouch(this);
        }
        pressed = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Context context = getContext();
        // Recycled bitmaps cannot be drawn, so each one is decoded again from the current theme
        // attributes.
        if (thumbBitmap.isRecycled()) {
            thumbBitmap = BitmapFactory.decodeResource(getResources(), ResourceUtils.resolveAttrResId(R.attr.equalizer_circle_main_image, context));
        }
        if (backgroundBitmap.isRecycled()) {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), ResourceUtils.resolveAttrResId(R.attr.equalizer_circle_background_image, context));
        }
        if (pressedBitmap.isRecycled()) {
            pressedBitmap = BitmapFactory.decodeResource(getResources(), ResourceUtils.resolveAttrResId(R.attr.equalizer_circle_background_image_pressed, context));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The bitmaps are reloaded in onAttachedToWindow if the view is attached again.
        backgroundBitmap.recycle();
        pressedBitmap.recycle();
        thumbBitmap.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        AppLog.logInfo("onSizeChanged called " + this);
        int top;
        int left;
        int width = getWidth();
        int height = getHeight();

        // The smaller side decides the size, keeping the arc circular.
        if (width > height) {
            top = height;
            left = height;
        } else {
            top = width;
            left = width;
        }

        centerX = width / 2f;
        centerY = height / 2f;
        // Example: a 400 x 300 view gives radius 150 and arc bounds (50, 0, 350, 300).
        radius = top / 2f;
        float outerR = radius;
        float innerR = radius;
        float left1 = centerX - outerR;
        float right = centerX + outerR;
        float top1 = centerY - innerR;
        float bottom = centerY + innerR;
        arcBounds.set(left1, top1, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // reset is needed because preScale and postRotate below compose with whatever the matrix
        // already holds.
        thumbMatrix.reset();

        // Canvas angles start at 3 o'clock and run clockwise, so a start of 90 begins at the
        // bottom, and useCenter true draws a pie wedge. Angle 180 fills the left half from bottom
        // to top.
        canvas.drawArc(arcBounds, 90, angle, true, arcPaint);

        // The background is stretched on each axis separately to fill the view.
        float scaleX = (float) getWidth() / (float) backgroundBitmap.getWidth();
        float scaleY = (float) getHeight() / (float) backgroundBitmap.getHeight();

        scaleMatrix.setScale(scaleX, scaleY);
        canvas.drawBitmap(pressed ? pressedBitmap : backgroundBitmap, scaleMatrix, bitmapPaint);
        thumbMatrix.preScale(scaleX, scaleY);
        // The thumb turns about the view center by the knob angle plus 180 degrees, after the same
        // scaling as the background.
        thumbMatrix.postRotate(angle + 180, getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(thumbBitmap, thumbMatrix, thumbPaint);
    }

    private int clampAngle(int angle) {
        if (angle > 37 + 286) {
            angle = 37 + 286;
        } else if (angle < 37) {
            angle = 37;
        }
        return angle;
    }

    private void handleTouch(float touchX, float touchY, boolean actionUp, boolean isMove) {
        double xSquared = Math.pow(touchX - centerX, 2);
        double ySquared = Math.pow(touchY - centerY, 2);
        // Touches are accepted in a band from 325 pixels inside the radius to 320 pixels outside
        // it. Anything else, and every up or cancel, releases.
        double distanceFromCenter = (float) Math.sqrt(xSquared + ySquared);
        int thumbSize = 320;

        //noinspection UnnecessaryLocalVariable
        int thumbSize2 = thumbSize;
        if (distanceFromCenter < radius + thumbSize && distanceFromCenter > (radius - 5) - thumbSize2 && !actionUp) {

            pressed = true;

            float touchAngle;

            // atan2(dx, -dy) measures clockwise from 12 o'clock in -180..180, and adding 180 moves
            // zero to 6 o'clock to match the wedge. Example: a touch straight left of center gives
            // -90 + 180 = 90, straight up gives 180 and straight right gives 270.
            touchAngle = (float) ((float) (Math
                            .toDegrees(Math.atan2(touchX - centerX, centerY
                                    - touchY)) + 180) % 360);
            if (touchAngle < 0) {
                touchAngle += 2 * Math.PI;
            }

            // while dragging, the thumb must not jump from one end of the scale to the other
            if (!isMove || !((angle > 318 && 140 > touchAngle) || (angle < 42 && 220 < touchAngle))) {
                // setAngle clamps, so touches in the bottom gap below 37 or above 323 snap to the
                // nearest end.
                setAngle(Math.round(touchAngle));
                invalidate();
            }
        } else {
            // Every rejected event, including moves outside the band, calls release here, so
            // onStopTrackingTouch can arrive more than once in one gesture.
            release();
            invalidate();
        }
    }
}
