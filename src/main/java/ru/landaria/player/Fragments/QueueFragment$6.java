package ru.landaria.player.Fragments;

import android.view.View;

class QueueFragment$6 implements View.OnClickListener {
    final QueueFragment fragment;

    QueueFragment$6(QueueFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * An empty listener makes the root clickable, so taps on blank queue space do not reach views
     * behind the panel.
     */
    @Override
    public void onClick(View v) {
    }
}
