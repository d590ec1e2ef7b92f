package ru.landaria.player.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

/**
 * The support ViewPager with the playback screen's additions: a scroller whose speed, deceleration
 * point and duration factor can be set, page focus reports (a page chosen by the user or set from
 * code) and a double-tap listener that gets the tapped page.
 */
public class ViewPager extends android.support.v4.view.ViewPager {
    static final int[] LAYOUT_ATTRS = new int[]{android.R.attr.layout_gravity};

    public interface OnDoubleTapListener {
        void onDoubleTap(int position);

        boolean onDoubleTapEvent(MotionEvent event);
    }

    private DurationScroller scroller;
    private float scrollSpeed = 1.0f;
    private float inertiaAt;
    private double durationFactor = 1.0;
    private PageChangeListener pageChangeListener;
    private boolean pageSetFromCode;
    private boolean focusedFromCode;
    private OnDoubleTapListener doubleTapListener;
    private GestureDetector doubleTapDetector;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Until inertiaAt is set the scroll decelerates from its start. The scroller is the
        // support pager's own field, which has no setter.
        scroller = new DurationScroller(context, new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                // Constant speed up to inertiaAt, then an even slow-down to a stop at 1.
                float speed = 2.0f / (1.0f + inertiaAt);
                if (t <= inertiaAt)
                    return speed * t;
                float d = t - inertiaAt;
                return speed * (inertiaAt + d - d * d / (2.0f * (1.0f - inertiaAt)));
            }
        });
        try {
            Field field = android.support.v4.view.ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, scroller);
        } catch (Exception ignored) {
        }
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListener != null)
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                    // A page the user swiped or double-tapped to is focused; one set from code
                    // carries the flag it was set with.
                    pageChangeListener.onPageFocusChanged(position, !pageSetFromCode || focusedFromCode);
                }
            }
        });
    }

    public void setOnPageChangeListener(PageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Moves to item like setCurrentItem; a page change is reported with focused. always is the
     * support pager's own flag, which setCurrentItem keeps false.
     */
    public void setCurrentItemInternal(int item, boolean smoothScroll, boolean always, boolean focused) {
        pageSetFromCode = true;
        focusedFromCode = focused;
        setCurrentItem(item, smoothScroll);
        pageSetFromCode = false;
    }

    /** Scrolls run speed times faster than the support pager's own. */
    public void setScrollSpeed(float speed) {
        scrollSpeed = speed;
        updateDurationScale();
    }

    /** The share of a scroll's time, from 0 to 1, after which it starts to slow down. */
    public void setInerciatAt(float at) {
        inertiaAt = Math.max(0.0f, Math.min(at, 0.99f));
    }

    public void setScrollDurationFactor(double factor) {
        durationFactor = factor;
        updateDurationScale();
    }

    private void updateDurationScale() {
        scroller.setDurationScale(durationFactor / scrollSpeed);
    }

    void dataSetChanged() {
        if (getAdapter() != null)
            getAdapter().notifyDataSetChanged();
    }

    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        doubleTapListener = listener;
        doubleTapDetector = listener == null ? null : new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // The page under the tap: the current one, or a neighbour showing
                        // beside it (pages lie side by side, each a child width plus the margin).
                        int pageWidth = getWidth() - getPaddingLeft() - getPaddingRight() + getPageMargin();
                        int position = pageWidth <= 0 ? getCurrentItem()
                                : (int) Math.floor((e.getX() + getScrollX() - getPaddingLeft()) / pageWidth);
                        doubleTapListener.onDoubleTap(position);
                        return true;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent e) {
                        return doubleTapListener.onDoubleTapEvent(e);
                    }
                });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (doubleTapDetector != null)
            doubleTapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
