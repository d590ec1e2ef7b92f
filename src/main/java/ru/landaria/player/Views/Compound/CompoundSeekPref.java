/*
 * Preference row that holds an integer edited through a PrefSeekDialog. The value is loaded from
 * preferences under key and passed to the dialog with its range and step. It is written back when
 * the dialog calls onSeekChanged, which then passes the change on to an optional outer listener.
 * The row is disabled at construction when a linked boolean preference does not hold the required
 * value.
 */
package ru.landaria.player.Views.Compound;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;

import ru.landaria.player.App;
import ru.landaria.player.Dialogs.PrefSeekDialog;
import ru.landaria.player.Dialogs.SeekCallback;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Styleables;

public class CompoundSeekPref extends CompoundItemPref implements View.OnClickListener, SeekCallback {
    private String key;
    private int value;
    private int minValue;
    private int maxValue;
    private int step;
    /**
     * Optional receiver of changes after they are saved; onSeekChanged hands it the key in the
     * title argument.
     */
    private SeekCallback listener;

    public CompoundSeekPref(Context context) {
        this(context, null);
    }

    public CompoundSeekPref(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompoundSeekPref(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.SettingsItemAttrs, 0, 0);
        minValue = a.getInt(10, 0);
        maxValue = a.getInt(11, 0);
        key = a.getString(3);
        step = a.getInt(9, 0);
        int def = a.getInt(12, 0);

        String link = a.getString(13);
        // link names a boolean preference, and the row is disabled when its stored value differs
        // from onNeed (default true). An unset link preference reads as onNeed, which leaves the
        // row enabled.
        if (link != null) {
            boolean onNeed = a.getBoolean(14, true);
            if (onNeed != App.getPreferences().getBoolean(link, onNeed)) {
                setEnabled(false);
            }
        }

        a.recycle();

        // The attribute default is used until a value has been saved.
        value = App.getPreferences().getInt(key, def);

        setOnClickListener(this);

        FragmentManager supportFragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        PrefSeekDialog dialog = (PrefSeekDialog) supportFragmentManager.findFragmentByTag("PrefSeekDialog");
        // After recreation, a rebuilt dialog is re-attached only if it edits this row's key,
        // because every seek row looks up the same tag.
        if (dialog != null && key.equals(dialog.key))
            dialog.setListener(this);
    }

    public void setListener(SeekCallback listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        AppLog.logInfo("pref: set enabled called enabled = " + enabled);
        if (enabled) {
            setOnClickListener(this);
            setAlpha(1f);
        } else {
            setOnClickListener(null);
            // Besides removing the handler, clickable is cleared here.
            setClickable(false);
            setAlpha(0.6f);
        }
    }

    @Override
    public void onClick(View v) {
        FragmentManager supportFragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        PrefSeekDialog prefSeekDialog = PrefSeekDialog.newInstance(value, minValue, maxValue, titleView.getText().toString(), key, step);
        prefSeekDialog.setListener(this);
        prefSeekDialog.show(supportFragmentManager, "PrefSeekDialog");
    }

    @Override
    public void onSeekChanged(int value, String title, CompoundSeekPref item) {
        this.value = value;
        // commit writes synchronously, before the outer listener hears of the change.
        App.getPreferences().edit().putInt(key, value).commit();

        if (listener != null)
            listener.onSeekChanged(value, key, this);
    }
}
