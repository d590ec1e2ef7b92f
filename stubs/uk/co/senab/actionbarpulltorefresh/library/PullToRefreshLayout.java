// Stand-in for ActionBar-PullToRefresh (uk.co.senab, the app's modified version), which no registry serves:
// a FrameLayout whose pullable children start a refresh through the attacher when pulled down
// from their top by more than a third of the layout's height.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {
    private PullToRefreshAttacher attacher;
    private final int touchSlop;
    private View pulledView;
    private float downX;
    private float downY;
    private boolean pulling;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPullToRefreshAttacher(PullToRefreshAttacher attacher) {
        this.attacher = attacher;
    }

    /** Makes every current child pullable. */
    public void allChildrenArePullable() {
        if (attacher != null) {
            for (int i = 0; i < getChildCount(); i++) {
                attacher.addRefreshableView(getChildAt(i));
            }
        }
    }

    private View pullableChildAt(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && attacher.isRefreshableView(child)
                    && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    private float pulledPart(float y) {
        return (y - downY) / Math.max(1, getHeight() / 3f);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (attacher == null || attacher.isRefreshing()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pulling = false;
                downX = event.getX();
                downY = event.getY();
                pulledView = pullableChildAt(downX, downY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pulledView != null && event.getY() - downY > touchSlop
                        && attacher.isReadyForPull(pulledView, downX - pulledView.getLeft(), downY - pulledView.getTop())) {
                    pulling = true;
                }
                break;
            default:
                pulledView = null;
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pulling || attacher == null) {
            return super.onTouchEvent(event);
        }
        float part = pulledPart(event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (part >= 1f && !attacher.refreshOnUp()) {
                    pulling = false;
                    attacher.onPullEnded(pulledView, true);
                } else {
                    attacher.onPulled(part);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                attacher.onPullEnded(pulledView, part >= 1f && event.getActionMasked() == MotionEvent.ACTION_UP);
                return true;
            default:
                return true;
        }
    }
}
