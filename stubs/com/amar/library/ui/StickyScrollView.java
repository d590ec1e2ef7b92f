// Stand-in for StickyScrollView (com.amar.library), which no registry serves: a ScrollView whose
// header view, once scrolled past the top, stays pinned there (drawn translated) and counts as
// sticky. The listener hears of scrolling and of its stop.
package com.amar.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.amar.library.ui.interfaces.IScrollViewListener;

public class StickyScrollView extends ScrollView {
    private IScrollViewListener scrollViewListener;
    private View header;
    private int headerTop;
    private boolean headerSticky;
    private final Runnable scrollStopCheck = new Runnable() {
        @Override
        public void run() {
            if (scrollViewListener != null) {
                scrollViewListener.onScrollStopped(true);
            }
        }
    };

    public StickyScrollView(Context context) {
        this(context, null);
    }

    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(IScrollViewListener listener) {
        scrollViewListener = listener;
    }

    public void setHeaderView(int id) {
        if (header != null) {
            header.setTranslationY(0);
        }
        header = findViewById(id);
        headerTop = header == null ? 0 : topWithin(header);
        updateHeader(getScrollY());
    }

    public boolean isHeaderSticky() {
        return headerSticky;
    }

    private int topWithin(View view) {
        int top = 0;
        for (View v = view; v != null && v != this; v = (View) v.getParent()) {
            top += v.getTop();
        }
        return top;
    }

    private void updateHeader(int scrollY) {
        headerSticky = header != null && scrollY > headerTop;
        if (header != null) {
            header.setTranslationY(headerSticky ? scrollY - headerTop : 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateHeader(t);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(l, t, oldl, oldt);
            removeCallbacks(scrollStopCheck);
            postDelayed(scrollStopCheck, 100);
        }
    }
}
