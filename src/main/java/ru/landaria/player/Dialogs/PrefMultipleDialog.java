/*
 * Multi-choice list dialog: each row tap flips one flag in PrefMultipleAdapter. The initial flags
 * come from the boolean array "def_pos" and the labels from "datas". OK refuses to close while
 * every flag is off; otherwise it passes the flags array and the checkbox state to ChecksCallback.
 */
package ru.landaria.player.Dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import ru.landaria.player.R;
import ru.landaria.player.utils.ToastUtils;

public class PrefMultipleDialog extends BasePrefListDialog {
    protected PrefMultipleAdapter adapter;
    protected ChecksCallback listener;

    @Override
    public int getLayoutId() {
        return R.layout.dialog_pref_multiple_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new PrefMultipleAdapter(this, getActivity(), getArguments().getBooleanArray("def_pos"), getArguments().getStringArray("datas"));
        listView.setAdapter(adapter);
    }

    public void setListener(ChecksCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Keeps the dialog open with an error toast when nothing is selected.
        if (!anyChecked(adapter.checked)) {
            ToastUtils.showShort(getString(R.string.error) + getString(R.string.error_select_atleast_one));
            return;
        }
        if (listener != null) {
            // Reports false for the checkbox whenever the layout has no checkbox, whatever
            // checkBox holds.
            listener.onSelectionChanged(adapter.checked, hasCheckbox && checkBox.isChecked());
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        adapter.toggle(i);
    }

    /**
     * Stops at the first true entry; an empty array returns false.
     */
    public static boolean anyChecked(boolean[] checked) {
        boolean anyChecked = false;
        for (boolean b : checked) {
            if (b) {
                anyChecked = true;
                break;
            }
        }
        return anyChecked;
    }

    @Override
    protected boolean isCheckedByDefault() {
        // A missing "checkbox_value" argument yields false.
        return getArguments().getBoolean("checkbox_value");
    }
}
