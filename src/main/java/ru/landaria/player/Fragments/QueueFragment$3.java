package ru.landaria.player.Fragments;

import android.view.View;
import android.widget.AdapterView;

import ru.landaria.player.MainActivity;
import ru.landaria.player.Services.PlayingService;

class QueueFragment$3 implements AdapterView.OnItemClickListener {
    final QueueFragment fragment;

    QueueFragment$3(QueueFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int postition, long id) {
        MainActivity mainActivity = fragment.getMainActivity();
        // A tap on the current track goes to onCurrentTrackClicked and does not restart it. Any
        // other row sets playedFromQueue before playTrack is called.
        if (fragment.adapter.isCurrent(postition))
            mainActivity.onCurrentTrackClicked();
        else {
            PlayingService.forceReload = true;
            mainActivity.playTrack(postition);
        }
    }
}
