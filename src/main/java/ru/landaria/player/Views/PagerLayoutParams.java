/*
 * Layout parameters for ViewPager children. They carry a public decor flag and gravity, plus
 * package-level page position, width factor, child index and a remeasure flag that the pager uses
 * internally.
 */
package ru.landaria.player.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

public class PagerLayoutParams extends ViewGroup.LayoutParams {
    public boolean isDecor;

    public int gravity;

    int position;

    float widthFactor = 0.f;

    int childIndex;

    boolean needsMeasure;

    public PagerLayoutParams() {
        // Defaults to filling the parent in both directions.
        super(MATCH_PARENT, MATCH_PARENT);
    }

    public PagerLayoutParams(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, ViewPager.LAYOUT_ATTRS);
        // Gravity is the first entry of ViewPager.LAYOUT_ATTRS and falls back to TOP; the
        // TypedArray is recycled right after reading it.
        gravity = a.getInteger(0, Gravity.TOP);
        a.recycle();
    }
}
