/*
 * Base for dialogs that add a list of tracks to a playlist. onCreate reads the tracks from the
 * "tracks" argument, onViewCreated wires the list, the count label and the create button, and
 * subclasses supply the playlist count. The create button opens a NewPlaylistDialog under the tag
 * "NewPlaylistDialog" with this dialog as its callback. After the activity is recreated,
 * onActivityCreated finds that tag again and re-attaches the callback, so both tag strings must
 * stay identical.
 */
package ru.landaria.player.Dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.landaria.player.R;
import ru.landaria.player.Tasks.TaskFlags;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.Views.StatusView;

public abstract class AbstractToPlaylistDialog extends BaseDialog implements View.OnClickListener,
        AdapterView.OnItemClickListener, PlaylistEditCallback, uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {
    /**
     * Raw list filled in onCreate from the parcelable "tracks" argument. It is null when the
     * arguments lack that key.
     */
    protected ArrayList tracks;
    /**
     * adapter and attacher are never assigned here, so they stay null unless a subclass sets them.
     */
    protected StatusView adapter;
    protected ListView listView;
    protected TextView countView;
    protected uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher attacher;

    public abstract int getPlaylistsCount();

    @Override
    public int getLayoutId() {
        return R.layout.dialog_to_playlist;
    }

    @Override
    protected int getLyricsHeight() {
        return getResources().getDimensionPixelSize(R.dimen.lyrics_height);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listDialogFromPlay);
        countView = (TextView) view.findViewById(R.id.textCount);
        view.findViewById(R.id.buttonCreateNew).setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    /**
     * Needs onViewCreated to have run first, because countView is only set there. The subclass's
     * current count is formatted into the playlists_count string.
     */
    protected void updateCountText() {
        countView.setText(getString(R.string.playlists_count, getPlaylistsCount()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCreateNew:
                // While the shared busy flag is set, a tap only shows a wait toast and no dialog
                // opens.
                if (TaskFlags.busy) {
                    ToastUtils.showWaitMessage();
                } else {
                    // The current playlist count is handed to the new dialog together with the
                    // fixed first argument 1.
                    NewPlaylistDialog dialog = NewPlaylistDialog.newInstance(1, getPlaylistsCount());
                    dialog.setCallback(this);
                    dialog.show(getActivity().getSupportFragmentManager(), "NewPlaylistDialog");
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // A NewPlaylistDialog restored by the fragment manager has lost its callback. Without this
        // lookup, creating a playlist after a rotation would not reach this dialog.
        NewPlaylistDialog dialog = (NewPlaylistDialog) getActivity().getSupportFragmentManager().findFragmentByTag("NewPlaylistDialog");
        if (dialog != null) {
            dialog.setCallback(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracks = getArguments().getParcelableArrayList("tracks");
    }

    /**
     * Pull-to-refresh gestures have no effect in these dialogs.
     */
    @Override
    public void onRefreshStarted(View view) {
    }
}
