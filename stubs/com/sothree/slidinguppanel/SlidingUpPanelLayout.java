// Stand-in for SlidingUpPanelLayout (com.sothree.slidinguppanel, the app's modified 2.0 version),
// which no registry serves (3.4.0 has another API): the first child is the main content, the second
// the panel, of which the bottom panelHeight shows while collapsed. The panel expands, collapses,
// anchors or hides from code or by a vertical drag, without animation, and tells its listener in
// the convention the app's listeners were written for (the obfuscated interface of the app's
// version): the slide offset is 0 when expanded and 1 when collapsed; the two state callbacks come
// in that interface's order, so the one the app names onPanelCollapsed hears the panel expand and
// onPanelExpanded hears it collapse; onPanelMeasured follows a layout at a new size.
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlidingUpPanelLayout extends ViewGroup {
    private static final int COLLAPSED = 0, EXPANDED = 1, ANCHORED = 2, HIDDEN = 3;

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);

        /** Called after a layout at a new size. */
        void onPanelMeasured();
    }

    public static class SimplePanelSlideListener implements PanelSlideListener {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelCollapsed(View panel) {
        }

        @Override
        public void onPanelExpanded(View panel) {
        }

        @Override
        public void onPanelAnchored(View panel) {
        }

        @Override
        public void onPanelMeasured() {
        }
    }

    /** Horizontal inset of the panel on each side. */
    public int sideMargin;

    private int panelHeight;
    private float anchorPoint = 1f;
    private int state = COLLAPSED;
    private float slideOffset = 1f;
    private boolean slidingEnabled = true;
    private boolean dragViewTouchEvents;
    private PanelSlideListener listener;
    private final int touchSlop;
    private float downY;
    private float downOffset;
    private boolean dragging;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        panelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, getResources().getDisplayMetrics());
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("panelHeight".equals(attrs.getAttributeName(i))) {
                int res = attrs.getAttributeResourceValue(i, 0);
                if (res != 0) {
                    panelHeight = getResources().getDimensionPixelSize(res);
                } else {
                    String value = attrs.getAttributeValue(i).replaceAll("[a-z]", "");
                    panelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(value), getResources().getDisplayMetrics());
                }
            }
        }
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        this.listener = listener;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isSlidingEnabled() {
        return slidingEnabled;
    }

    /** With true, touches on the panel also reach its own views while it is not being dragged. */
    public void setEnableDragViewTouchEvents(boolean enabled) {
        dragViewTouchEvents = enabled;
    }

    public boolean isExpanded() {
        return state == EXPANDED;
    }

    public boolean isAnchored() {
        return state == ANCHORED;
    }

    public boolean isHidden() {
        return state == HIDDEN;
    }

    public boolean expand() {
        return moveTo(EXPANDED, 0f);
    }

    public boolean anchor() {
        return moveTo(ANCHORED, anchorPoint);
    }

    /** False when the panel was already collapsed. */
    public boolean collapse() {
        return moveTo(COLLAPSED, 1f);
    }

    public void hide() {
        moveTo(HIDDEN, 1f);
    }

    public void show() {
        if (state == HIDDEN) {
            moveTo(COLLAPSED, 1f);
        }
    }

    private View panel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private boolean moveTo(int newState, float offset) {
        if (state == newState && slideOffset == offset) {
            return false;
        }
        state = newState;
        slideOffset = offset;
        requestLayout();
        View panel = panel();
        if (listener != null && newState != HIDDEN) {
            listener.onPanelSlide(panel, offset);
            if (newState == EXPANDED) {
                listener.onPanelCollapsed(panel);
            } else if (newState == ANCHORED) {
                listener.onPanelAnchored(panel);
            } else {
                listener.onPanelExpanded(panel);
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = i == 1 ? width - 2 * sideMargin : width;
            int childHeight = i == 0 ? height - panelHeight : child.getLayoutParams().height;
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    childHeight >= 0 ? MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(height, childHeight == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST));
        }
    }

    private int panelTop() {
        View panel = panel();
        int height = getMeasuredHeight();
        if (state == HIDDEN || panel == null) {
            return height;
        }
        int collapsedTop = height - panelHeight;
        return (int) (collapsedTop - (1 - slideOffset) * Math.max(0, panel.getMeasuredHeight() - panelHeight));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        }
        View panel = panel();
        if (panel != null) {
            int top = panelTop();
            panel.layout(sideMargin, top, sideMargin + panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
            if (changed && listener != null) {
                listener.onPanelMeasured();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        View panel = panel();
        if (!slidingEnabled || panel == null || state == HIDDEN) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downY = event.getY();
                downOffset = slideOffset;
                return !dragViewTouchEvents && event.getY() >= panelTop();
            case MotionEvent.ACTION_MOVE:
                dragging = downY >= panelTop() && Math.abs(event.getY() - downY) > touchSlop;
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View panel = panel();
        if (!slidingEnabled || panel == null || state == HIDDEN) {
            return false;
        }
        float range = Math.max(1, panel.getMeasuredHeight() - panelHeight);
        float offset = Math.max(0f, Math.min(1f, downOffset - (downY - event.getY()) / range));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downOffset = slideOffset;
                return downY >= panelTop();
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                slideOffset = offset;
                requestLayout();
                if (listener != null) {
                    listener.onPanelSlide(panel, offset);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    // a tap on the collapsed panel opens it
                    return state == COLLAPSED ? expand() : false;
                }
                dragging = false;
                state = -1;
                if (offset <= 0.5f) {
                    moveTo(EXPANDED, 0f);
                } else {
                    moveTo(COLLAPSED, 1f);
                }
                return true;
            default:
                return false;
        }
    }
}
