package ru.landaria.player.Views.Compound;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import ru.landaria.player.App;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Styleables;

/**
 * Settings row for a boolean preference stored under its key. A click flips the value; every
 * change is saved at once, reported to the toggle listener with the key, and sent to a running
 * player service, which re-reads its settings.
 */
public class CompoundCheckboxPref extends CompoundItemPref implements View.OnClickListener {
    private final String key;
    private final CheckBox checkBox;
    private KeyToggleListener listener;

    public CompoundCheckboxPref(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.SettingsItemAttrs, 0, 0);
        key = a.getString(3);
        boolean def = a.getBoolean(4, false);
        a.recycle();

        // The row takes the clicks, so the box itself only shows the state.
        checkBox = new CheckBox(context);
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        checkBox.setChecked(App.getPreferences().getBoolean(key, def));
        addView(checkBox);

        setOnClickListener(this);
    }

    public void setOnClickCompoundPref(KeyToggleListener listener) {
        this.listener = listener;
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
        App.getPreferences().edit().putBoolean(key, checked).commit();
        if (PlayingService.instance != null)
            getContext().startService(new Intent(getContext(), PlayingService.class)
                    .setAction("ru.landaria.player.action.SettingsChanged")
                    .putExtra("Landaria.Key", key).putExtra("Landaria.SettingsValue", checked));
        if (listener != null)
            listener.onToggled(key, checked);
    }

    @Override
    public void onClick(View v) {
        setChecked(!checkBox.isChecked());
    }

    /** A disabled row is dimmed and ignores taps. */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.6f);
    }
}
