package ru.landaria.player.Views.Compound;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.landaria.player.R;
import ru.landaria.player.Styleables;
import ru.landaria.player.utils.ResourceUtils;

/**
 * Settings row with a title and an optional subtitle. The screen that holds it decides what a
 * click does; subclasses add a value of their own.
 */
public class CompoundItemPref extends LinearLayout {
    protected final TextView titleView;
    protected final TextView subTitleView;

    public CompoundItemPref(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompoundItemPref(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(context.getResources().getDimensionPixelOffset(R.dimen.item_pref_min_height));
        setBackgroundResource(ResourceUtils.resolveAttrResId(R.attr.pref_inner_list_background, context));

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.SettingsItemAttrs, 0, 0);
        String title = a.getString(0);
        String subTitle = a.getString(2);
        a.recycle();

        LayoutInflater.from(context).inflate(R.layout.compound_pref_list, this, true);
        // The text block takes the width left over by a subclass's value view.
        getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        titleView = (TextView) findViewById(R.id.textCompoundTitle);
        subTitleView = (TextView) findViewById(R.id.textCompoundSubTitle);
        titleView.setText(title);
        setSubTitle(subTitle);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /** An empty subtitle hides its line. */
    public void setSubTitle(String subTitle) {
        subTitleView.setText(subTitle);
        subTitleView.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
    }
}
