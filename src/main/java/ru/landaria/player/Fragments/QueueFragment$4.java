package ru.landaria.player.Fragments;

import android.view.View;
import android.widget.AdapterView;

import ru.landaria.player.R;

class QueueFragment$4 implements AdapterView.OnItemLongClickListener {
    final QueueFragment fragment;

    QueueFragment$4(QueueFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView adapterView, View view, int pos, long entryId) {
        fragment.adapter.handleLongClick(pos, view.findViewById(R.id.imageDrag));

        // Returning true consumes the long press, so no item click follows it.
        return true;
    }
}
