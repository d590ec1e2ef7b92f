package ru.landaria.player.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.landaria.player.Views.ViewPager;

/**
 * The watch's pager: swiping between pages works only while paging is enabled (once a phone is
 * connected).
 */
public class CustomViewPager extends ViewPager {
    private boolean pagingEnabled;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
