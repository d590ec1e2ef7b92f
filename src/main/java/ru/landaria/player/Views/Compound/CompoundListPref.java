/*
 * Shows one preference row whose subtitle holds the current choice and opens a dialog when
 * clicked. In mode 1, a single-choice PrefDialog edits a string saved under key, and its index is
 * saved under key + "_pos". In mode 2, a MenuItemsPrefDialog edits a set of checks, and the
 * subtitle lists the checked values joined by joinChecked. The view registers itself as the
 * dialog's listener, so results come back through onSelect or onSelectionChanged.
 * onRestoreInstanceState re-attaches the view to a dialog that the fragment manager has rebuilt.
 */
package ru.landaria.player.Views.Compound;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import ru.landaria.player.App;
import ru.landaria.player.Dialogs.ChecksCallback;
import ru.landaria.player.Dialogs.MenuItemsPrefDialog;
import ru.landaria.player.Dialogs.PrefDialog;
import ru.landaria.player.Dialogs.PrefMultipleDialog;
import ru.landaria.player.Dialogs.SelectionListener;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.R;
import ru.landaria.player.Styleables;
import ru.landaria.player.utils.ResourceUtils;

public class CompoundListPref extends LinearLayout implements View.OnClickListener, SelectionListener, ChecksCallback {
    private final TextView subTitleView;
    private final String key;
    private final String title;
    private final String[] values;
    /**
     * Text shown in the subtitle; in mode 1 it is also the saved choice.
     */
    private String value;
    /**
     * Index of the choice in values, or -1 when no index has been stored yet.
     */
    private int valuePos;
    /**
     * 1 opens the single-choice dialog and 2 opens the multi-check dialog; the attribute defaults
     * to 1.
     */
    private int mode;
    private String hint;

    public CompoundListPref(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(context.getResources().getDimensionPixelOffset(R.dimen.item_pref_min_height));
        setBackgroundResource(ResourceUtils.resolveAttrResId(R.attr.pref_inner_list_background, context));

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.SettingsItemAttrs, 0, 0);
        title = a.getString(0);
        key = a.getString(3);
        // The entry array attribute supplies the choices, and their order defines the stored
        // indices.
        values = getResources().getStringArray(a.getResourceId(5, 0));

        SharedPreferences preferences = App.getPreferences();
        value = preferences.getString(key, a.getString(1));
        // Stays -1 until onSelect has saved an index; onClick then recovers the position from the
        // subtitle text.
        valuePos = preferences.getInt(key + "_pos", -1);
        mode = a.getInt(8, 1);
        hint = a.getString(7);

        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.compound_pref_list, this, true);
        TextView titleView = (TextView) findViewById(R.id.textCompoundTitle);
        titleView.setText(title);
        subTitleView = (TextView) findViewById(R.id.textCompoundSubTitle);
        // Mode 2 builds its subtitle from the stored check states, and a null state lists every
        // entry.
        if (mode == 2) {
            setSubTitle(joinChecked(MenuItemsPrefDialog.getMenuItemsState(getContext()), values));
        } else {
            // Mode 1 hides the subtitle line entirely when no value is stored.
            if (TextUtils.isEmpty(value))
                subTitleView.setVisibility(View.GONE);
            else
                subTitleView.setText(value);
        }

        setOnClickListener(this);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Any LinearLayout parent gets 8dp side margins and 3dp top and bottom margins, replacing
        // the margins set in the layout file.
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;

            int p = ResourceUtils.dpToPx(8);
            int tb = ResourceUtils.dpToPx(3);
            linearParams.setMargins(p, tb, p, tb);
        }

        super.setLayoutParams(params);
    }

    /**
     * Joins the values whose flag is set, separated by ", ". Example: flags {true, false, true}
     * over {"A", "B", "C"} build "A, C, ", and cutting the trailing separator gives "A, C". With
     * no flag set the result is an empty string, and a null array counts as all checked. values
     * needs at least as many entries as the flag array.
     */
    public static String joinChecked(boolean[] chks, String[] values) {
        if (chks == null) {
            chks = new boolean[values.length];
            Arrays.fill(chks, true);
        }

        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < chks.length; i++) {
            if (chks[i]) {
                builder.append(values[i]);
                builder.append(", ");
            }
        }
        return builder.length() == 0 ? "" : builder.substring(0, builder.length() - 2);
    }

    /**
     * Reads flags written as numbers joined by "_": "1_0_1" gives {true, false, true}, and any
     * number other than 1 counts as false. A null input, or any part that is not an integer, gives
     * null.
     */
    public static boolean[] parseChecked(String from) {
        if (from == null) return null;
        String[] splitted = from.split("_");
        if (splitted.length == 0) return null;
        boolean[] chks = new boolean[splitted.length];

        for (int i = 0; i < splitted.length; i++) {
            try {
                chks[i] = Integer.parseInt(splitted[i]) == 1;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        return chks;
    }

    @Override
    public void onClick(View v) {
        if (mode == 1) {
            int len = values.length;
            String[] arrayWithoutRedline = values;
            // When no index is stored, the position is found by matching the subtitle text against
            // the entries; with no match it stays -1.
            if (valuePos < 0) {
                String curr = subTitleView.getText().toString();
                for (int i = 0; i < len; i++) {
                    if (curr.equals(values[i])) {
                        valuePos = i;
                        break;
                    }
                }
            }

            // the last entry is left out while hide_redline_list1 is on
            if (App.getPreferences().getBoolean("hide_redline_list1", true)) {
                // The copy keeps indices 0 to len - 2 unchanged, so an index picked in the dialog
                // still points to the same entry of values in onSelect.
                arrayWithoutRedline = new String[len - 1];
                System.arraycopy(values, 0, arrayWithoutRedline, 0, len - 1);
            }

            AppLog.logInfo("onClickPrefListDialog valuePos =  " + valuePos + " array = " + Arrays.toString(arrayWithoutRedline));

            PrefDialog prefDialog = PrefDialog.newInstance(valuePos, arrayWithoutRedline, title);
            prefDialog.setListener(this);
            prefDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "PrefDialog");
        } else if (mode == 2) {
            SharedPreferences preferences = App.getPreferences();
            // The multi dialog also gets the key + "_check" flag, which reads as false when it was
            // never saved.
            MenuItemsPrefDialog prefMultipleDialog = MenuItemsPrefDialog.newInstance(getContext(), values, title, hint, preferences.getBoolean(key + "_check", false));
            prefMultipleDialog.setListener(this);
            prefMultipleDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "PrefDialog");
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setOnClickListener(this);
            setAlpha(1f);
        } else {
            // A disabled row drops its click handler and is drawn at 60% opacity; focusability
            // follows the enabled state.
            setOnClickListener(null);
            setAlpha(0.6f);
        }
        setFocusable(enabled);
    }

    @Override
    public void onSelect(int which) {
        // which indexes the full values array. commit writes both keys synchronously, so the text
        // and its index are saved together.
        value = values[which];
        valuePos = which;
        subTitleView.setText(value);
        App.getPreferences().edit().putString(key, value).putInt(key + "_pos", which).commit();
    }

    public void setSubTitle(String subTitle) {
        value = subTitle;
        subTitleView.setText(subTitle);
    }

    @Override
    public void onSelectionChanged(boolean[] chks, boolean isChecked) {
        // Only the subtitle changes here; this view writes nothing to preferences for checks.
        value = joinChecked(chks, values);
        setSubTitle(value);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);

        // Both dialogs are shown under the tag "PrefDialog", so one lookup finds either one.
        // Re-attaching this view lets a dialog rebuilt after recreation deliver its result here.
        Fragment f = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentByTag("PrefDialog");
        if (f != null) {
            if (f instanceof PrefDialog)
                ((PrefDialog) f).setListener(this);
            else if (f instanceof PrefMultipleDialog)
                ((PrefMultipleDialog) f).setListener(this);
        }
    }
}
