package ru.landaria.player.Activities;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The spinner a BaseActivity screen shows over its content while it loads; it is added to the
 * screen the first time it shows.
 */
public class ProgressIndicator {
    private final Activity activity;
    private ProgressBar progressBar;

    ProgressIndicator(Activity activity) {
        this.activity = activity;
    }

    public void setVisible(boolean visible) {
        if (progressBar == null) {
            if (!visible)
                return;
            progressBar = new ProgressBar(activity);
            activity.addContentView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
