/*
 * Shows an error panel over a host layout by adding a lazily inflated view to the anchor view's
 * parent, and removes it again on hide. Two entry points choose the kind of error. The USB-extract
 * kind fills in fixed string resources, while the generic kind shows the title and subtitle stored
 * through the setters. The inflated container and the attached flag persist across show and hide
 * cycles, so the panel is inflated once and is not added again while it is shown.
 */
package ru.landaria.player.Views;

import android.content.Context;
import android.graphics.ColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

public class ErrorView {
    /**
     * 1 selects the fixed USB-extract texts and 3 selects the stored title and subtitle; any other
     * value leaves the texts untouched in show.
     */
    private int errorType = 3;
    private View anchor;
    private String subtitle;
    private String title;
    private boolean attached;
    protected final boolean useColoredBackground;
    private final LayoutInflater inflater;
    /**
     * Created on the first show and kept after hide, so later shows reuse the same view.
     */
    private ViewGroup container;
    private View backgroundView;

    public ErrorView(Context context, View anchor) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.anchor = anchor;
        // Read once from the theme; when it is false, setBackgroundFilter does nothing.
        useColoredBackground = ResourceUtils.getBoolean2(R.attr.error_bg_colored, context);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        updateTexts();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        updateTexts();
    }

    public void setBackgroundFilter(ColorFilter filter) {
        // Has no effect before the first show, because the container does not exist yet; the
        // background view is looked up once and then cached.
        if (useColoredBackground && container != null) {
            if (backgroundView == null) {
                backgroundView = container.findViewById(R.id.linearBackground);
            }
            backgroundView.getBackground().setColorFilter(filter);
            backgroundView.invalidate();
        }
    }
    public void hide() {
        // Needs the anchor to still have a ViewGroup parent once the panel has been inflated.
        ViewGroup parent = (ViewGroup) anchor.getParent();
        if (container != null) {
            parent.removeView(container);
        }
        attached = false;
    }

    public boolean isShown() {
        return attached;
    }

    public void showUsbExtractError() {
        errorType = 1;
        show();
    }

    public void showGenericError() {
        errorType = 3;
        show();
    }

    private void show() {
        ViewGroup parent = (ViewGroup) anchor.getParent();
        if (container == null) {
            // With a null root, the layout's root layout attributes are dropped, and addView then
            // supplies the parent's default params.
            container = (ViewGroup) inflater.inflate(ResourceUtils.resolveAttrResId(R.attr.error_layout, parent.getContext()), null);
        }
        if (!attached) {
            parent.addView(container);
            attached = true;
        }
        // Reapplies the activity-wide color filter on every show, so a filter changed while the
        // panel was hidden still takes effect.
        setBackgroundFilter(AbsMainActivity.currentColorFilter);
        switch (errorType) {
            // Writes the resource texts directly, leaving the stored title and subtitle as they
            // were, so they reappear on the next generic show.
            case 1:
                ((TextView) container.findViewById(R.id.textErrorSubtitle)).setText(R.string.extract_usb_for_continue);
                ((TextView) container.findViewById(R.id.textErrorTitle)).setText(R.string.memory_unavalable);
                break;
            case 3:
                updateTexts();
                break;
        }
    }

    private void updateTexts() {
        // Before the first show, the setters only store the strings and show applies them later. A
        // null field leaves the text already on screen in place.
        if (container != null) {
            if (subtitle != null) {
                ((TextView) container.findViewById(R.id.textErrorSubtitle)).setText(subtitle);
            }
            if (title != null) {
                ((TextView) container.findViewById(R.id.textErrorTitle)).setText(title);
            }

        }
    }
}
