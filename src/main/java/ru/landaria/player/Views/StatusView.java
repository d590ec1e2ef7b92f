/*
 * Shows an error or status panel over an anchor view by adding a lazily inflated layout to the
 * anchor's parent FrameLayout. Warning and nothing-found texts can be set at any time; they are
 * stored and copied into the layout whenever it exists. show() inflates the layout once, applies
 * the primary colour filter and the texts, and attaches it. hide() detaches it but keeps it, so
 * the next show() reuses the same views.
 */
package ru.landaria.player.views;

import android.content.Context;
import android.graphics.ColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.landaria.player.R;
import ru.landaria.player.activities.MainWearActivity;

public class StatusView {

    private final Context context;
    private final LayoutInflater inflater;
    private View anchorView;
    private ViewGroup errorLayout;

    /**
     * True only between a show() that added errorLayout to the parent and the next hide().
     */
    private boolean shown;

    /**
     * Kept in fields so texts set before the first show() are applied once the layout is inflated.
     */
    private String warningText;
    private String nothingFoundText;
    private View background;

    public void setWarningText(String warningText) {
        this.warningText = warningText;
        updateTexts();
    }

    public void setNothingFoundText(String nothingFoundText) {
        this.nothingFoundText = nothingFoundText;
        updateTexts();
    }

    /**
     * Does nothing until the layout is inflated. show() reapplies MainWearActivity.primaryFilter
     * each time, replacing a filter set here earlier.
     */
    public void setBackgroundFilter(ColorFilter landariaStandardFilter) {
        if (errorLayout != null) {
            // The background view is looked up once and cached for later filter changes.
            if (background == null) {
                background = errorLayout.findViewById(R.id.linearBackground);
            }
            background.getBackground().setColorFilter(landariaStandardFilter);
        }
    }

    public boolean isShown() {
        return shown;
    }

    public void show() {
        if (!shown) {
            // Inflates only on the first call; later calls reuse the same layout.
            inflateLayout();
            setBackgroundFilter(MainWearActivity.primaryFilter);
            updateTexts();

            // The cast throws ClassCastException unless the anchor's parent is a FrameLayout.
            FrameLayout parent = (FrameLayout) anchorView.getParent();
            if (!shown) {
                parent.addView(errorLayout);
            }
            shown = true;
            if (errorLayout != null) {
                errorLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hide() {
        if (shown) {
            // The parent is looked up again here, so the anchor must still sit in the FrameLayout
            // the panel was added to.
            FrameLayout parent = (FrameLayout) anchorView.getParent();
            if (errorLayout != null) {
                parent.removeView(errorLayout);
            }
            // errorLayout is not cleared, so its texts and filter survive until the next show().
            shown = false;
        }
    }

    private void updateTexts() {
        if (errorLayout != null) {
            if (warningText != null) {
                ((TextView) errorLayout.findViewById(R.id.textWarning)).setText(warningText);
            }
            if (nothingFoundText != null) {
                ((TextView) errorLayout.findViewById(R.id.textNothingsFound)).setText(nothingFoundText);
            }
        }
    }


    private void inflateLayout() {
        if (errorLayout == null) {
            errorLayout = (ViewGroup) inflater.inflate(R.layout.error_layout, null);
        }
    }

    /**
     * Nothing is inflated here; the layout is created on the first show().
     */
    public StatusView(Context context, View anchorView) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.anchorView = anchorView;
    }
}
