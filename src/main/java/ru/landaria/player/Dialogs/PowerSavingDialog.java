/*
 * Shows the power-saving switch and four related checkbox preferences, reporting every change
 * through an ApplyCallback that must be set before the user interacts. The saved "powersaving"
 * flag is read when the view is created. It sets the button label and is passed along with each
 * checkbox toggle. Pressing the button applies the opposite of that flag and closes the dialog.
 */
package ru.landaria.player.Dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ru.landaria.player.App;
import ru.landaria.player.R;
import ru.landaria.player.Views.Compound.CompoundCheckboxPref;
import ru.landaria.player.Views.Compound.KeyToggleListener;

public class PowerSavingDialog extends AbsThemedDialog implements View.OnClickListener, KeyToggleListener {
    private ApplyCallback callback;
    /**
     * Snapshot of the preference taken in onViewCreated; it is not refreshed while the dialog is
     * open.
     */
    private boolean powerSavingEnabled;

    @Override
    public void onToggled(String key, boolean state) {
        callback.onApply(key, state, powerSavingEnabled);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_power_saving;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        powerSavingEnabled = App.getPreferences().getBoolean("powersaving", false);

        Button buttonEnable = (Button) view.findViewById(R.id.buttonEnable);
        // The label reads Disable when power saving is on and Enable when it is off.
        buttonEnable.setText(powerSavingEnabled ? R.string.disable : R.string.enable);
        buttonEnable.setOnClickListener(this);

        CompoundCheckboxPref prefPowerEffects = (CompoundCheckboxPref) view.findViewById(R.id.prefPowerEffects);
        CompoundCheckboxPref prefPowerAnimations = (CompoundCheckboxPref) view.findViewById(R.id.prefPowerAnimations);
        CompoundCheckboxPref prefPowerColors = (CompoundCheckboxPref) view.findViewById(R.id.prefPowerColors);
        CompoundCheckboxPref prefPowerTranslate = (CompoundCheckboxPref) view.findViewById(R.id.prefPowerTranslate);

        // All four checkboxes share this listener, so onToggled tells them apart only by key.
        prefPowerEffects.setOnClickCompoundPref(this);
        prefPowerAnimations.setOnClickCompoundPref(this);
        prefPowerColors.setOnClickCompoundPref(this);
        prefPowerTranslate.setOnClickCompoundPref(this);
    }

    @Override
    protected int getFixedWidth() {
        return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
    }

    public void setApplyCallback(ApplyCallback applyCallback) {
        this.callback = applyCallback;
    }

    @Override
    public void onClick(View v) {
        // Applies the inverse of the snapshot (false when the preference was true), then
        // dismisses.
        callback.onApply(!powerSavingEnabled);
        dismiss();
    }
}
