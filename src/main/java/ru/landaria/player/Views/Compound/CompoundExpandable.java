package ru.landaria.player.Views.Compound;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.landaria.player.R;
import ru.landaria.player.utils.ViewUtils;

/**
 * Section with a header (icon, title, arrow) over a container of items. The items written inside
 * it in a layout are moved into the container. A click on the header expands or collapses the
 * container, unless the click filter accepts the section (then the click is the filter's).
 */
public abstract class CompoundExpandable extends LinearLayout implements View.OnClickListener {
    protected final ImageView iconView;
    public final TextView titleView;
    protected final ImageView indicatorView;
    protected final LinearLayout container;
    protected boolean expanded;
    private ExpandableFilter clickFilter;

    public CompoundExpandable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);
        iconView = (ImageView) findViewById(R.id.imageIcon);
        titleView = (TextView) findViewById(R.id.textCompoundTitle);
        indicatorView = (ImageView) findViewById(R.id.imageArrow);
        container = (LinearLayout) findViewById(R.id.linearContainer);
        findViewById(R.id.linearHeader).setOnClickListener(this);
    }

    protected abstract int getLayoutId();

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children after the header and the container came from the layout: they are the items.
        while (getChildCount() > 2) {
            View child = getChildAt(2);
            removeViewAt(2);
            container.addView(child);
        }
    }

    @Override
    public void onClick(View v) {
        if (clickFilter != null && clickFilter.accepts(this))
            return;
        setExpandedAndAnimate(!expanded);
    }

    public void setOnClickCompoundExpandableClickListener(ExpandableFilter filter) {
        clickFilter = filter;
    }

    public void setLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener) {
        container.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    public View getContainerChild(int index) {
        return container.getChildAt(index);
    }

    public int getContainerChildCount() {
        return container.getChildCount();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setArrowVisibility(int visibility) {
        indicatorView.setVisibility(visibility);
    }

    /** The state read at creation: shown at once and not stored. */
    public void setInitialExpandedValue(boolean value) {
        expanded = value;
        updateColors();
        performInstantly();
    }

    /** A new state, stored and shown at once. */
    public void setExpandedAndPerformInstantly(boolean value) {
        setExpandedValue(value);
        performInstantly();
    }

    /** Back to the logged-out state: collapsed, the stored state kept. */
    public void reset() {
        setInitialExpandedValue(false);
    }

    /** The account came in: the section opens. */
    public void onLogin() {
        if (!expanded)
            setExpandedAndAnimate(true);
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Opens the section, animated and stored. */
    public void expand() {
        setExpandedAndAnimate(true);
    }

    /** Closes the section, animated and stored. */
    public void collapse() {
        setExpandedAndAnimate(false);
    }

    protected void setExpandedValue(boolean value) {
        expanded = value;
        updateColors();
    }

    /** Subclasses recolour the header for the expanded state. */
    protected void updateColors() {
    }

    /** Tints the background. */
    public void setColorFilter(ColorFilter cf) {
        Drawable background = getBackground();
        if (background != null)
            background.setColorFilter(cf);
    }

    private void setExpandedAndAnimate(boolean value) {
        setExpandedValue(value);
        if (value) {
            container.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            ViewUtils.animateExpand(container, indicatorView, container.getMeasuredHeight(), container.getHeight());
        } else {
            ViewUtils.animateCollapse(container, indicatorView);
        }
    }

    private void performInstantly() {
        ViewUtils.setLayoutSize(container, ViewGroup.LayoutParams.MATCH_PARENT,
                expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
        indicatorView.setRotation(expanded ? 180f : 0f);
    }
}
