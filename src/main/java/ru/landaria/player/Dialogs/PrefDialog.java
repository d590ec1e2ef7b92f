/*
 * Single-choice list dialog on top of BasePrefListDialog, with rows shown by PresetAdapter.
 * Tapping a row goes to the SelectionListener when one is set. Without a listener, and when a key
 * argument was given, the row is stored in preferences as key_pos (the index) and key (the row's
 * string), plus key_check when the dialog has a checkbox. The OK button stores only the checkbox
 * state under key_check.
 */
package ru.landaria.player.Dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import ru.landaria.player.App;

public class PrefDialog extends BasePrefListDialog {
    private String key;
    private PresetAdapter adapter;
    private SelectionListener listener;

    public static PrefDialog newInstance(int defPos, String[] datas, String title) {
        PrefDialog instance = new PrefDialog();
        instance.setArguments(createArgs(defPos, datas, title));
        return instance;
    }

    public static PrefDialog newInstance(int defPos, String[] datas, String title, String key, String checkbox) {
        PrefDialog instance = new PrefDialog();
        Bundle args = createArgs(defPos, datas, title);
        args.putString("key", key);
        args.putString("checkbox", checkbox);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // key is set before super.onViewCreated, so that isCheckedByDefault, which builds its
        // preference name from key, sees it during base setup.
        key = args.getString("key");
        
        super.onViewCreated(view, savedInstanceState);
        adapter = new PresetAdapter(getActivity(), args.getInt("def_pos"), args.getStringArray("datas"));
        listView.setAdapter(adapter);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // With no "key" argument, string concatenation turns the name into "null_check".
        App.getPreferences().edit().putBoolean(key + "_check", checkBox.isChecked()).commit();
        dismissAllowingStateLoss();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        adapter.setSelectedIndex(i);
        // A listener takes priority over preferences. With neither a listener nor a key, only the
        // adapter's highlighted row changes before the dialog closes.
        if (listener != null) {
            listener.onSelect(i);
        } else if (key != null) {
            SharedPreferences.Editor editor = App.getPreferences().edit()
                    .putInt(key + "_pos", i)
                    .putString(key, adapter.presets[i]);
            if (hasCheckbox)
                editor.putBoolean(key + "_check", checkBox.isChecked());
            editor.commit();
        }
        dismissAllowingStateLoss();
    }

    @Override
    protected boolean isCheckedByDefault() {
        return App.getPreferences().getBoolean(key + "_check", false);
    }

    private static Bundle createArgs(int defPos, String[] datas, String title) {
        Bundle args = new Bundle();
        args.putStringArray("datas", datas);
        args.putInt("def_pos", defPos);
        args.putString("title", title);
        return args;
    }
}
