/*
 * Supplies one single-line text row per MenuItem for a ContextMenuDialog list, using the dialog's
 * activity as the ArrayListAdapter context.
 */
package ru.landaria.player.Dialogs;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.landaria.player.R;
import ru.landaria.player.adapters.ArrayListAdapter;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.ViewUtils;

class ContextMenuAdapter extends ArrayListAdapter {

    final ContextMenuDialog menuDialog;

    public ContextMenuAdapter(ContextMenuDialog dialog, ArrayList<MenuItem> items) {
        super(dialog.getActivity(), items);
        menuDialog = dialog;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) convertView;

        // Styling is applied only when a new row is inflated: 15sp text, 26dp side padding, 50dp
        // height, vertically centred and left aligned. A recycled convertView already carries it,
        // so only the text changes per position.
        if (textView == null) {
            textView = (TextView) inflateView(R.layout.item_faq_child, parent);
            textView.setSingleLine(true);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            textView.setPadding(ResourceUtils.dpToPx(26), 0, ResourceUtils.dpToPx(26), 0);
            textView.setTextColor(ResourceUtils.getColorStateList2(R.attr.dialog_text_secondary_color_active, context));
            ViewUtils.setHeight(textView, ResourceUtils.dpToPx(50));
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        // Copying the title through a StringBuilder turns it into a plain String, so any spans on
        // the menu title are not shown.
        StringBuilder builder = new StringBuilder(((MenuItem) getItemAt(position)).getTitle());

        textView.setText(builder.toString());

        return textView;
    }
}
