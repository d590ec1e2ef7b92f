/*
 * An EditText that reports taps on its compound drawables. setCompoundDrawables stores each
 * drawable it is given. On ACTION_DOWN, onTouchEvent tests the touch against the bottom, top, left
 * and right drawables in that order and calls the listener with the matching position. Top and
 * bottom hits still pass the event to EditText; a left or right hit with a listener set cancels
 * the event and returns false.
 */
package ru.landaria.player.Views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class ClickDrawEditText extends EditText {
    private Drawable leftDrawable;
    private Drawable rightDrawable;
    private Drawable topDrawable;
    private Drawable bottomDrawable;
    private DrawableClickListener drawableClickListener;

    public ClickDrawEditText(Context context) {
        super(context);
    }

    public ClickDrawEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickDrawEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // A null argument keeps the drawable stored earlier, so that drawable is still hit-tested
        // after being removed from the view.
        if (left != null) {
            leftDrawable = left;
        }
        if (right != null) {
            rightDrawable = right;
        }
        if (top != null) {
            topDrawable = top;
        }
        if (bottom != null) {
            bottomDrawable = bottom;
        }

        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Touch coordinates are shifted to where the top and bottom drawables are drawn.
            if (bottomDrawable != null && bottomDrawable.getBounds().contains(x - centeredDrawableLeft(bottomDrawable),
                    y - (getHeight() - getPaddingBottom() - bottomDrawable.getBounds().height()))) {
                if (drawableClickListener != null) {
                    drawableClickListener.onDrawableClick(DrawableClickListener.DrawablePosition.BOTTOM);
                }
                return super.onTouchEvent(event);
            }
            if (topDrawable != null && topDrawable.getBounds().contains(x - centeredDrawableLeft(topDrawable),
                    y - getPaddingTop())) {
                if (drawableClickListener != null) {
                    drawableClickListener.onDrawableClick(DrawableClickListener.DrawablePosition.TOP);
                }
                return super.onTouchEvent(event);
            }
            if (leftDrawable != null) {
                // The left drawable's bounds are compared directly with view coordinates.
                Rect bounds = leftDrawable.getBounds();

                // extra tap area around the drawable, in pixels
                int extraTapArea = (int) (13 * getResources().getDisplayMetrics().density + 0.5);
                int tapX = x;
                int tapY = y;
                // Example: bounds (0, 0, 48, 48), density 2 and a touch at (60, 30) give a tap at
                // (34, 4), which is inside. A touch up to about 26 pixels right of the drawable
                // therefore still counts.
                if (!bounds.contains(x, y)) {
                    tapX = x - extraTapArea;
                    tapY = y - extraTapArea;
                    if (tapX <= 0) {
                        tapX = x;
                    }
                    if (tapY <= 0) {
                        tapY = y;
                    }
                    // tapY is capped at tapX, pulling the point toward the diagonal.
                    if (tapX < tapY) {
                        tapY = tapX;
                    }
                }

                if (bounds.contains(tapX, tapY)) {
                    // Without a listener, a hit is not consumed and the check goes on to the right
                    // drawable.
                    if (drawableClickListener != null) {
                        drawableClickListener.onDrawableClick(DrawableClickListener.DrawablePosition.LEFT);

                        // Returning false for ACTION_DOWN means the view does not take the
                        // gesture, so its later events are not delivered here; the action is first
                        // rewritten to cancel.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        return false;
                    }
                }
            }
            if (rightDrawable != null) {
                Rect bounds = rightDrawable.getBounds();

                // x is mirrored to a distance from the right edge, and both axes are shifted by 13
                // raw pixels. Example: width 300 and a touch at (280, 20) give (7, 7).
                x = getWidth() - (x + 13);
                y = y - 13;
                if (x <= 0) {
                    x += 13;
                }
                if (y <= 0) {
                    y = (int) event.getY();
                }

                if (bounds.contains(x, y)) {
                    if (drawableClickListener != null) {
                        drawableClickListener.onDrawableClick(DrawableClickListener.DrawablePosition.RIGHT);
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        return false;
                    }
                }
                return super.onTouchEvent(event);
            }
        }
        return super.onTouchEvent(event);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        drawableClickListener = listener;
    }

    private int centeredDrawableLeft(Drawable drawable) {
        int hspace = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Left edge of a drawable centered in the content width. Example: width 200, compound
        // paddings 20 and 20 and drawable width 40 give 20 + (160 - 40) / 2 = 80.
        return getCompoundPaddingLeft() + (hspace - drawable.getBounds().width()) / 2;
    }

    public interface DrawableClickListener {
        void onDrawableClick(DrawablePosition target);

        enum DrawablePosition {
            TOP, BOTTOM, LEFT, RIGHT
        }
    }

}
