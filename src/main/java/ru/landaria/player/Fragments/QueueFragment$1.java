package ru.landaria.player.Fragments;

import android.view.View;

import ru.landaria.player.Dialogs.NewPlaylistDialog;
import ru.landaria.player.Helpers.PlaylistDatabase;

class QueueFragment$1 implements View.OnClickListener {
    final QueueFragment fragment;

    QueueFragment$1(QueueFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The tag "NewPlaylistDialog" must match the lookup in d(Bundle), or a restored dialog
        // loses its callback.
        NewPlaylistDialog dialog = NewPlaylistDialog.newInstance(1, PlaylistDatabase.getInstance().countPlaylists());
        dialog.setInputCallback(fragment.playlistDialogCallback);
        dialog.show(fragment.getFragmentManager(), "NewPlaylistDialog");
    }
}
