/*
 * Menu entry row with a title and icon, inflated from a layout chosen by a theme attribute. The
 * title and icon are drawn at a theme-defined opacity until the row is selected, when they become
 * fully opaque. The row background is not faded.
 */
package ru.landaria.player.Views.Compound;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.landaria.player.R;
import ru.landaria.player.Styleables;
import ru.landaria.player.utils.ResourceUtils;

public class CompoundMenuItem extends LinearLayout {
    private final TextView titleView;
    private final ImageView iconView;
    private final float startAlpha;

    public CompoundMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(ResourceUtils.resolveAttrResId(R.attr.menu_inner_item_background, context));

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.MenuAttrs, 0, 0);

        String title = a.getString(0);
        int resId = a.getResourceId(1, 0);

        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The theme-chosen layout must contain textItemMenu and imageItemMenu, which are looked up
        // next.
        int layout = ResourceUtils.resolveAttrResId(R.attr.layout_menu_item, context);
        inflater.inflate(layout, this, true);

        titleView = (TextView) findViewById(R.id.textItemMenu);
        titleView.setText(title);

        iconView = (ImageView) findViewById(R.id.imageItemMenu);
        iconView.setImageResource(resId);

        // Opacity of the title and icon while the row is unselected, read from a theme fraction.
        startAlpha = ResourceUtils.getFraction2(R.attr.menu_item_start_alpha, context);
        setItemsAlpha(startAlpha);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void dispatchSetSelected(boolean selected) {
        super.dispatchSetSelected(selected);

        setItemsAlpha(selected ? 1f : startAlpha);
    }

    private void setItemsAlpha(float alpha) {
        titleView.setAlpha(alpha);
        iconView.setAlpha(alpha);
    }
}
