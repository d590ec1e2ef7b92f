/*
 * Lets the user pick a color, showing the starting color and the current pick side by side with
 * the pick's hex code. Tapping the hex text opens an InputDialog for typing a color, and this
 * dialog is its callback: transformName validates the entry and onItemSelected applies it. The OK
 * button hands the color int, its hex string and the request id to the listener, then dismisses.
 * The current pick is saved in instance state, and after recreation onActivityCreated reattaches
 * itself to any open InputDialog found by tag.
 */
package ru.landaria.player.Dialogs;

import afzkl.development.colorpickerview.view.ColorPanelView;
import afzkl.development.colorpickerview.view.ColorPickerView;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.landaria.player.R;
import ru.landaria.player.utils.ColorUtils;
import ru.landaria.player.utils.ResourceUtils;

public class ColorPickerDialog extends AbsThemedDialog implements ColorPickerView.OnColorChangedListener, View.OnClickListener, DialogCallback {
    private ColorPanelView oldColorPanel;
    private ColorPanelView newColorPanel;
    private TextView colorText;
    /**
     * Passed back unchanged in onResult so one listener can tell several pickers apart.
     */
    private int requestId;
    /**
     * Optional and kept outside the arguments; when null, OK only dismisses.
     */
    private ResultListener listener;
    private ColorPickerView colorPicker;

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public static ColorPickerDialog create(int intColor, int requestId, boolean showAlphaPanel) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt("intColor", intColor);
        args.putInt("id", requestId);
        args.putBoolean("showAlphaPanel", showAlphaPanel);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the argument's key; onViewCreated prefers this saved value over the
        // argument.
        outState.putInt("intColor", this.colorPicker.getColor());
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_pick_color;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // -1 as an ARGB int is opaque white, the fallback when no color was passed.
        int intColor = this.getArguments().getInt("intColor", -1);
        this.requestId = this.getArguments().getInt("id", 0);
        this.colorPicker = (ColorPickerView)v.findViewById(R.id.color_picker_view);
        this.oldColorPanel = (ColorPanelView)v.findViewById(R.id.color_panel_old);
        this.colorText = (TextView)v.findViewById(R.id.textColor);
        this.newColorPanel = (ColorPanelView)v.findViewById(R.id.color_panel_new);
        v.findViewById(R.id.buttonOk).setOnClickListener(this);
        boolean isLarge = ResourceUtils.isLarge();
        // Landscape on a non-large screen counts as horizontal: the panel row is padded to the
        // picker's drawing offset, the title is hidden (8 is View.GONE) and the alpha slider is
        // never shown.
        boolean isHorizontal = ResourceUtils.isLandscape() && !isLarge;
        if(isHorizontal) {
            LinearLayout l = (LinearLayout)this.oldColorPanel.getParent();
            int padding = Math.round(this.colorPicker.getDrawingOffset());
            l.setPadding(padding, 0, padding, 0);
            v.findViewById(R.id.textTitle).setVisibility(8);
        }

        this.colorPicker.setAlphaSliderVisible(this.getArguments().getBoolean("showAlphaPanel") && !isHorizontal);
        this.colorPicker.setOnColorChangedListener(this);
        this.colorPicker.setColor(savedInstanceState != null ? savedInstanceState.getInt("intColor", intColor) : intColor, true);
        // The old panel always shows the argument color, even when the picker resumes from a saved
        // one.
        this.oldColorPanel.setColor(intColor);
        this.colorText.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState != null) {
            // The tag matches the one used when the InputDialog is shown in onClick.
            InputDialog dialog = (InputDialog)this.getFragmentManager().findFragmentByTag("InputDialog");
            if(dialog != null) {
                dialog.setCallback(this);
            }
        }

    }

    @Override
    public void onItemSelected(String colorStr) {
        // Color.parseColor throws IllegalArgumentException on text it cannot parse, so input
        // relies on transformName having accepted it; both panels take the typed color.
        int color = Color.parseColor(colorStr);
        this.colorPicker.setColor(color, true);
        this.oldColorPanel.setColor(color);
    }

    @Override
    public String transformName(String input) {
        // Returns null to accept; otherwise the error and error_color_invalid strings joined into
        // one message.
        return !TextUtils.isEmpty(input) && InputDialog.isValidColor(input)?null:this.getString(R.string.error) + this.getString(R.string.error_color_invalid);
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.buttonOk:
                if(this.listener != null) {
                    int color = this.colorPicker.getColor();
                    this.listener.onResult(color, ColorUtils.toHexString(color), this.requestId);
                }

                // Allowing state loss lets the dismiss go through even after state has been saved.
                this.dismissAllowingStateLoss();
                break;
            case R.id.textColor:
                // Pre-filled with the hex of the current pick.
                InputDialog dialog = InputDialog.newInstance("#FFFFFFFF", this.getString(R.string.enter_a_color), ColorUtils.toHexString(this.colorPicker.getColor()), null);
                dialog.setCallback(this);
                dialog.show(this.getFragmentManager(), "InputDialog");
        }

    }

    @Override
    public void onColorChanged(int color) {
        // The hex code is underlined via HTML; its clicks open the input dialog.
        this.colorText.setText(Html.fromHtml("<u>" + ColorUtils.toHexString(color) + "</u>"));
        this.newColorPanel.setColor(color);
    }
}
