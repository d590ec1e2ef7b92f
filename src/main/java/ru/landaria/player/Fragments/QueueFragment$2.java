package ru.landaria.player.Fragments;

import android.view.View;

class QueueFragment$2 implements View.OnClickListener {
    final QueueFragment fragment;

    QueueFragment$2(QueueFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Header taps, including those routed through the root's touch delegate, end up here.
        if (!fragment.getMainActivity().queuePanel.collapse()) fragment.getMainActivity().queuePanel.expand();
    }
}
