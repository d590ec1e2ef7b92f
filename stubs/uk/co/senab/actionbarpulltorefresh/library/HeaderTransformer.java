// Stand-in for ActionBar-PullToRefresh (uk.co.senab, the app's modified version), which no registry serves:
// turns the attacher's state into what the header view shows.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

public abstract class HeaderTransformer {
    public void onViewCreated(Activity activity, View headerView) {
    }

    public void onReset() {
    }

    public void onPulled(float percentagePulled) {
    }

    public void onRefreshStarted() {
    }

    public void onReleaseToRefresh() {
    }

    public abstract boolean showHeaderView();

    public abstract boolean hideHeaderView();
}
