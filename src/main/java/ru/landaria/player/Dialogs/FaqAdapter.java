/*
 * Backs an expandable FAQ list in FAQDialog. Each FaqItem becomes a group showing its title
 * string, with exactly one child showing its content text, where links can be tapped. Views read
 * the items list directly, so getGroup() and getChild() return no data object.
 */
package ru.landaria.player.Dialogs;

import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import ru.landaria.player.R;

class FaqAdapter extends BaseExpandableListAdapter {

    final FAQDialog dialog;
    private final List items;

    public FaqAdapter(FAQDialog dialog, List items) {
        super();
        this.dialog = dialog;
        this.items = items;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // FaqItem does not override hashCode(), so the id is the identity hash of each item
        // object, and it stays the same as long as the same list is kept.
        return ((FaqItem) items.get(groupPosition)).hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Each group has only one child, so a constant child id is enough.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isOpened, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(dialog.getActivity()).inflate(R.layout.item_faq_parent, parent, false);

        ((TextView) convertView).setText(((FaqItem) items.get(groupPosition)).titleRes);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean hasNext, View convertView, ViewGroup parent) {
        if (convertView == null) {
            TextView view = (TextView) LayoutInflater.from(dialog.getActivity()).inflate(R.layout.item_faq_child, parent, false);
            // LinkMovementMethod makes links in the child text respond to taps; getText() keeps
            // the string's styling, so the links survive.
            view.setLinksClickable(true);
            view.setMovementMethod(LinkMovementMethod.getInstance());
            convertView = view;
        }

        ((TextView) convertView).setText(dialog.getText(((FaqItem) items.get(groupPosition)).contentRes));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers false for every child.
        return false;
    }
}
