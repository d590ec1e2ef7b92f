/*
 * Base dialog that lists playlists to choose from and offers a button that opens
 * NewPlaylistDialog. Subclasses set playlists before the view is created. onSaveInstanceState
 * parks the list in PlaylistsHolder so a recreated dialog can read it back, and the dialog
 * dismisses itself when it has no list. A NewPlaylistDialog that survives recreation is
 * reconnected to the new instance in onActivityCreated.
 */
package ru.landaria.player.Dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.landaria.player.R;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.utils.ToastUtils;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class AbsToPlaylistDialog extends PullableDialog implements View.OnClickListener, AdapterView.OnItemClickListener, InputCallback, OnRefreshListener {
    protected ListView listView;
    /**
     * Untyped list, set by subclasses; null at view creation closes the dialog.
     */
    protected ArrayList playlists;
    /**
     * Filled by updateCountText.
     */
    protected TextView countView;

    @Override
    public int getLayoutId() {
        return R.layout.dialog_to_playlist;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listDialogFromPlay);
        countView = (TextView) view.findViewById(R.id.textCount);
        view.findViewById(R.id.buttonCreateNew).setOnClickListener(this);
        listView.setOnItemClickListener(this);

        ensureAudioContainer();
        // After recreation the list comes from PlaylistsHolder, which onSaveInstanceState() fills
        // on save. If there is still no list, dismissAllowingStateLoss() is called.
        if (savedInstanceState != null)
            playlists = PlaylistsHolder.get();

        if (playlists == null)
            dismissAllowingStateLoss();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCreateNew:
                // While WorkerThread.running is set, no new playlist dialog opens and a wait
                // message is shown instead.
                if (WorkerThread.running)
                    ToastUtils.showWaitMessage();
                else {
                    NewPlaylistDialog dialog = NewPlaylistDialog.newInstance(1, ensureErrorView());
                    dialog.setInputCallback((InputCallback) this);
                    // The tag must match the one onActivityCreated searches for.
                    dialog.show(getActivity().getSupportFragmentManager(), "NewPlaylistDialog");
                }
                break;
            default:
                break;

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A restored NewPlaylistDialog is a new object, so its input callback is set again to this
        // instance.
        NewPlaylistDialog dialog = (NewPlaylistDialog) getActivity().getSupportFragmentManager().findFragmentByTag("NewPlaylistDialog");
        if (dialog != null)
            dialog.setInputCallback(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored before super so the holder already has the list that onViewCreated reads after
        // recreation.
        PlaylistsHolder.put(playlists);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getFixedHeight() {
        return getResources().getDimensionPixelSize(R.dimen.lyrics_height);
    }

    @SuppressLint("StringFormatInvalid")
    protected void updateCountText() {
        // The value of ensureErrorView fills the playlists_count format; lint's format check is
        // suppressed for this call.
        countView.setText(getString(R.string.playlists_count, ensureErrorView()));
    }

    /**
     * Refresh gestures deliberately do nothing; the header only shows progress.
     */
    @Override
    public void onRefreshStarted(View view) {

    }

    public abstract int ensureErrorView();


}
