// Stand-in for ActionBar-PullToRefresh (uk.co.senab, the app's modified version), which no registry serves:
// puts the options' header layout into the given container, shows it while refreshing and tells
// the listener when a refreshable view is pulled (setRefreshing alone does not).
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class PullToRefreshAttacher {
    private final Options options;
    private final FrameLayout headerContainer;
    private View headerView;
    private final List<View> refreshableViews = new ArrayList<>();
    private final Map<Class<?>, ViewDelegate> viewDelegates = new LinkedHashMap<>();
    private OnRefreshListener refreshListener;
    private boolean refreshing;

    public PullToRefreshAttacher(Activity activity, Options options, FrameLayout headerContainer) {
        this.options = options;
        this.headerContainer = headerContainer;
        if (headerContainer != null && options.headerLayout != 0) {
            headerView = LayoutInflater.from(activity).inflate(options.headerLayout, headerContainer, false);
            headerView.setVisibility(View.GONE);
            headerContainer.addView(headerView);
        }
        options.headerTransformer.onViewCreated(activity, headerView);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void addRefreshableView(View view) {
        if (view != null && !refreshableViews.contains(view)) {
            refreshableViews.add(view);
        }
    }

    public void useViewDelegate(Class<?> viewClass, ViewDelegate delegate) {
        viewDelegates.put(viewClass, delegate);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        HeaderTransformer transformer = options.headerTransformer;
        if (refreshing) {
            transformer.showHeaderView();
            transformer.onRefreshStarted();
        } else {
            transformer.hideHeaderView();
            transformer.onReset();
        }
    }

    boolean isRefreshableView(View view) {
        return refreshableViews.contains(view);
    }

    /**
     * A view is ready when a delegate for its class says so, or, without one, when it cannot
     * scroll further up.
     */
    boolean isReadyForPull(View view, float x, float y) {
        for (Map.Entry<Class<?>, ViewDelegate> entry : viewDelegates.entrySet()) {
            if (entry.getKey().isInstance(view)) {
                return entry.getValue().isReadyForPull(view, x, y);
            }
        }
        return !view.canScrollVertically(-1);
    }

    boolean refreshOnUp() {
        return options.refreshOnUp;
    }

    void onPulled(float percentagePulled) {
        if (!refreshing) {
            options.headerTransformer.showHeaderView();
            options.headerTransformer.onPulled(percentagePulled);
            if (percentagePulled >= 1f) {
                options.headerTransformer.onReleaseToRefresh();
            }
        }
    }

    void onPullEnded(View view, boolean started) {
        if (started && !refreshing) {
            setRefreshing(true);
            if (refreshListener != null) {
                refreshListener.onRefreshStarted(view);
            }
        } else if (!refreshing) {
            options.headerTransformer.hideHeaderView();
            options.headerTransformer.onReset();
        }
    }

    public void destroy() {
        refreshListener = null;
        refreshableViews.clear();
        if (headerContainer != null && headerView != null) {
            headerContainer.removeView(headerView);
        }
        headerView = null;
    }
}
