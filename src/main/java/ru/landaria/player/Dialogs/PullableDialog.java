/*
 * Abstract base for colored dialogs that load data with pull-to-refresh and show an error panel.
 * onViewCreated builds the attacher through attachPullToRefresh, and startRefresh turns the
 * spinner on and calls onRefreshStarted directly. A subclass keeps its rx work in subscription;
 * onError clears it, stops the spinner and shows the message. The error panel is inflated from a
 * ViewStub the first time it is needed, then only made visible again. Its background follows the
 * theme color when the theme attribute enables it.
 */
package ru.landaria.player.Dialogs;

import android.graphics.ColorFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.R;
import ru.landaria.player.utils.ErrorMessages;
import ru.landaria.player.utils.ResourceUtils;

public abstract class PullableDialog extends BaseColoredDialog implements uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {
    protected ViewStub errorStub;
    protected boolean errorBgColored;
    private boolean pullEnabled;
    protected View errorView;
    protected uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher pullAttacher;
    protected uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer pullOptions;
    protected rx.Subscription subscription;

    /**
     * Safe to call repeatedly: the field is nulled after the first call, so later calls do
     * nothing.
     */
    protected void unsubscribe() {
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }

    }

    /**
     * Passed as the last argument to attachPullToRefresh in onViewCreated; the default is true.
     */
    protected boolean canRefresh() {
        return true;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        errorStub = (ViewStub) view.findViewById(R.id.stubError);
        errorBgColored = ResourceUtils.getBoolean2(R.attr.error_bg_colored, getActivity());
        pullEnabled = ResourceUtils.getBoolean2(R.attr.pull_to_refresh_dialog_colored, getActivity());
        pullOptions = new uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer();
        pullAttacher = attachPullToRefresh(view, this, pullOptions, pullEnabled, getActivity(), canRefresh());
    }

    protected void startRefresh() {
        pullAttacher.setRefreshing(true);
        // Starts loading programmatically with a null view argument, as a pull gesture would.
        onRefreshStarted(null);
    }

    protected void showError(int titleId, String subtitle) {
        ensureErrorView();
        // Registers the error panel with the pull-to-refresh attacher each time an error is shown.
        pullAttacher.addRefreshableView(errorView);
        TextView errorTitleView = (TextView) errorView.findViewById(R.id.textErrorTitle);
        TextView errorSubtitleView = (TextView) errorView.findViewById(R.id.textErrorSubtitle);
        errorTitleView.setText(titleId);
        errorSubtitleView.setText(subtitle);
    }

    protected void showErrorRes(int titleId, int subtitleId) {
        showError(titleId, getString(subtitleId));
    }

    private void ensureErrorView() {
        if (errorView == null) {
            // A ViewStub can be inflated only once, so the inflated view is kept and later errors
            // reuse it.
            errorView = errorStub.inflate();
            // Colors the panel with the filter in effect when it is inflated; later theme changes
            // arrive through onColorFilterChanged.
            applyErrorColor(AbsMainActivity.currentColorFilter);
        } else {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private void applyErrorColor(ColorFilter colorFilter) {
        // The null check covers color changes that arrive before any error has been shown.
        if (errorView != null && errorBgColored)
            errorView.findViewById(R.id.linearBackground).getBackground().setColorFilter(colorFilter);
    }

    @Override
    public void onColorFilterChanged(ColorFilter colorFilter) {
        super.onColorFilterChanged(colorFilter);
        applyErrorColor(colorFilter);
        // The progress bar color is updated only when the theme enables colored pull-to-refresh,
        // matching the pullEnabled value passed to the attacher.
        if (pullEnabled)
            pullOptions.setProgressBarColor(AbsMainActivity.currentColor);
    }

    protected void hideError() {
        if (errorView != null)
            errorView.setVisibility(View.GONE);
    }

    protected void onError(Throwable e) {
        // Dropped without calling unsubscribe, so a later unsubscribe() does nothing for this
        // subscription.
        subscription = null;
        pullAttacher.setRefreshing(false);
        showError(R.string.error, ErrorMessages.getErrorMessage(e));
    }

}
