// Stand-in for ActionBar-PullToRefresh (uk.co.senab, the app's modified version), which no registry serves:
// shows and hides the header view and tints the progress bar in it, if any.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class DefaultHeaderTransformer extends HeaderTransformer {
    protected View headerView;
    private int progressBarColor;

    @Override
    public void onViewCreated(Activity activity, View headerView) {
        this.headerView = headerView;
        applyProgressBarColor();
    }

    public void setProgressBarColor(int color) {
        progressBarColor = color;
        applyProgressBarColor();
    }

    private void applyProgressBarColor() {
        ProgressBar bar = findProgressBar(headerView);
        if (bar != null && progressBarColor != 0) {
            bar.setIndeterminateTintList(ColorStateList.valueOf(progressBarColor));
            bar.setProgressTintList(ColorStateList.valueOf(progressBarColor));
        }
    }

    private static ProgressBar findProgressBar(View view) {
        if (view instanceof ProgressBar) {
            return (ProgressBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ProgressBar bar = findProgressBar(((ViewGroup) view).getChildAt(i));
                if (bar != null) {
                    return bar;
                }
            }
        }
        return null;
    }

    @Override
    public void onReset() {
        if (headerView != null) {
            headerView.setAlpha(1f);
        }
    }

    @Override
    public void onPulled(float percentagePulled) {
        if (headerView != null) {
            headerView.setAlpha(Math.min(1f, percentagePulled));
        }
    }

    @Override
    public boolean showHeaderView() {
        boolean changed = headerView != null && headerView.getVisibility() != View.VISIBLE;
        if (changed) {
            headerView.setVisibility(View.VISIBLE);
        }
        return changed;
    }

    @Override
    public boolean hideHeaderView() {
        boolean changed = headerView != null && headerView.getVisibility() != View.GONE;
        if (changed) {
            headerView.setVisibility(View.GONE);
        }
        return changed;
    }
}
