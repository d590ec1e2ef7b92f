// Stand-in for ActionBar-PullToRefresh (uk.co.senab, the app's modified version), which no registry serves:
// told when the user pulls a refreshable view far enough.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
