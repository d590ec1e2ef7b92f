/*
 * Shows the items of a Menu as a list dialog sorted by each item's order; a tap dismisses the
 * dialog and hands the MenuItem to a PopupMenu.OnMenuItemClickListener. The menu and listeners
 * live in plain fields rather than arguments, and retain-instance keeps them alive across
 * configuration changes. create configures and shows the dialog in one call, and on dismiss an
 * optional Dismissable is told to clear its selection. Width is a fixed 300dp and height grows
 * with the item count.
 */
package ru.landaria.player.Dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

public class ContextMenuDialog extends BaseDialog implements AdapterView.OnItemClickListener {
    private PopupMenu.OnMenuItemClickListener itemClickListener;
    private ContextMenuAdapter adapter;
    private Menu menu;
    private Dismissable dismissListener;

    public static ContextMenuDialog create(android.support.v4.app.FragmentManager fm, PopupMenu.OnMenuItemClickListener listener, Menu menu) {
        ContextMenuDialog dialog = new ContextMenuDialog();
        dialog.setItemClickListener(listener);
        dialog.setMenu(menu);
        // Already shown on return, so callers set a dismiss listener on the returned instance
        // afterwards.
        dialog.showSafely(fm, ContextMenuDialog.class.getSimpleName());
        return dialog;
    }

    public static ContextMenuDialog createFromContext(Context context, PopupMenu.OnMenuItemClickListener listener, Menu menu) {
        // The context must be a support FragmentActivity; any other context throws
        // ClassCastException.
        return create(((android.support.v4.app.FragmentActivity)context).getSupportFragmentManager(), listener, menu);
    }

    public void setDismissListener(Dismissable dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public void setItemClickListener(PopupMenu.OnMenuItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(this.dismissListener != null) {
            this.dismissListener.clearSelection();
        }

    }

    /**
     * Compares without subtraction, so extreme orders cannot overflow:
     * compareOrder(Integer.MIN_VALUE, 1) returns -1, whereas MIN_VALUE - 1 wraps to a large
     * positive value.
     */
    public static int compareOrder(int order, int order2) {
        return order < order2?-1:(order == order2?0:1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu and listener fields survive recreation only because the instance is retained.
        this.setRetainInstance(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.dismissAllowingStateLoss();
        // The position indexes the adapter's sorted list, not the menu's own item order.
        this.itemClickListener.onMenuItemClick((MenuItem)this.adapter.getItemAt(position));
    }

    @Override
    protected float getHeightRatio() {
        return 0.8F;
    }

    @Override
    protected float getWidthRatio() {
        return 0.8F;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = null;
        // With no menu the dialog closes itself and returns no content view.
        if(this.menu == null) {
            this.dismissAllowingStateLoss();
        } else {
            // Window features must be requested before content is added, so the title is removed
            // here.
            this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            Drawable tempBackground = ResourceUtils.getDrawableOrNull(R.attr.popup_background, this.getActivity());
            // A plain color background becomes a same-color gradient with 2dp rounded corners; any
            // other drawable, or null, is used as is.
            if(tempBackground instanceof ColorDrawable) {
                int color = ((ColorDrawable)tempBackground).getColor();
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, color});
                gradientDrawable.setGradientType(GradientDrawable.RECTANGLE);

                int dp2 = ResourceUtils.dpToPx(2);
                // Eight values give the x and y radius for each of the four corners.
                gradientDrawable.setCornerRadii(new float[]{(float)dp2, (float)dp2, (float)dp2, (float)dp2, (float)dp2, (float)dp2, (float)dp2, (float)dp2});
                tempBackground = gradientDrawable;
            }
            listView = new ListView(this.getActivity());
            listView.setBackgroundDrawable(tempBackground);

            int size = this.menu.size();
            ArrayList options = new ArrayList(size);

            for(int i = 0; i < size; ++i) {
                options.add(this.menu.getItem(i));
            }

            // Collections.sort is stable, so items with equal order keep their menu index order.
            Collections.sort(options, new Comparator() {
                public int compare(Object lhs, Object rhs) {
                    return this.compareItems((MenuItem)lhs, (MenuItem)rhs);
                }

                public int compareItems(MenuItem lhs, MenuItem rhs) {
                    return ContextMenuDialog.compareOrder(lhs.getOrder(), rhs.getOrder());
                }
            });
            this.adapter = new ContextMenuAdapter(this, options);
            listView.setAdapter(this.adapter);
            listView.setOnItemClickListener(this);
            // Index 0 (listSelector) and 1 (divider) follow the attribute array order, taken from
            // the theme's dropDownListViewStyle; recycle frees the TypedArray.
            TypedArray a = this.getActivity().obtainStyledAttributes(ResourceUtils.resolveAttrResId(android.R.attr.dropDownListViewStyle, getActivity()), new int[]{android.R.attr.listSelector, android.R.attr.divider});
            listView.setSelector(a.getResourceId(0, 0));
            listView.setDivider(a.getDrawable(1));
            a.recycle();
            listView.setPadding(0, ResourceUtils.dpToPx(8), 0, ResourceUtils.dpToPx(9));
            // -1 is MATCH_PARENT and -2 WRAP_CONTENT.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
            layoutParams.gravity = Gravity.CENTER;
            listView.setLayoutParams(layoutParams);
        }
        return listView;
    }

    @Override
    protected int getFixedWidth() {
        return ResourceUtils.dpToPx(300);
    }

    @Override
    protected int getFixedHeight() {
        // 50dp per item plus 18dp, for example 4 items give 218dp.
        return ResourceUtils.dpToPx(menu.size() * 50 + 18);
    }
}
