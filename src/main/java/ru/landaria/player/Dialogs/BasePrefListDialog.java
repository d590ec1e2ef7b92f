/*
 * Base for preference dialogs that show a titled list with an optional checkbox and an OK button.
 * The title and checkbox text come from the "title" and "checkbox" arguments. Subclasses fill
 * listView and handle item and OK clicks.
 */
package ru.landaria.player.Dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import ru.landaria.player.R;

/**
 * Base dialog for choose strings
 */
public abstract class BasePrefListDialog extends AbsThemedDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    protected CheckBox checkBox;
    protected ListView listView;
    /**
     * True only when a "checkbox" argument was given. When false, checkBox stays null and the OK
     * button gets no listener.
     */
    protected boolean hasCheckbox;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.textTitle)).setText(args.getString("title"));
        String checkBoxText = args.getString("checkbox");
        // The checkbox's presence is decided by the argument alone. An empty string still shows
        // the checkbox.
        hasCheckbox = checkBoxText != null;
        if (hasCheckbox) {
            this.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            checkBox.setText(checkBoxText);
            checkBox.setChecked(isCheckedByDefault());
            view.findViewById(R.id.buttonOk).setOnClickListener(this);
        } else {
            //hide checkbox layout
            view.findViewById(R.id.linearCheck).setVisibility(View.GONE);
        }
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_pref_multiple_list;
    }

    @Override
    protected int getFixedWidth() {
        return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
    }

    /**
     * Whether checkbox by default
     *
     * @return flag
     */
    protected abstract boolean isCheckedByDefault();

}
