/*
 * Lets the user pick or create a VK audio album for the stored playlists. It lists the account's
 * albums, loaded in the background by AlbumLoadTask, and keeps them across rotation in the saved
 * state. onSelected() resolves a new album id with VkIdResolver, puts the album first in the list
 * and saves the list to an ObjectFileStore. It then reuses onItemClick() at position 0, which
 * hands fromMy, the playlists and the album id to VkAudioSyncTask.
 */
package ru.landaria.player.Dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.trello.rxlifecycle.android.FragmentEvent;

import java.util.ArrayList;

import ru.landaria.player.Datas.vk.AudioAlbum;
import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.Helpers.ObjectFileStore;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.AlbumLoadTask;
import ru.landaria.player.Tasks.TaskListener;
import ru.landaria.player.Tasks.VkAudioSyncTask;
import ru.landaria.player.Tasks.VkIdResolver;
import ru.landaria.player.utils.BackgroundRunner;
import ru.landaria.player.utils.ErrorMessages;
import ru.landaria.player.utils.ToastUtils;

public class ToVkPlaylistDialog extends AbsToPlaylistDialog {

    private boolean fromMy;
    AlbumListAdapter albumAdapter;

    /**
     * fromMy goes into the arguments bundle and is read back in onCreate(); playlists is set
     * straight on the field inherited from the base dialog.
     */
    public static ToVkPlaylistDialog newInstance(ArrayList playlists, boolean fromMy) {
        ToVkPlaylistDialog fragment = new ToVkPlaylistDialog();
        Bundle args = new Bundle();
        args.putBoolean("from_my", fromMy);
        fragment.setArguments(args);
        fragment.playlists = playlists;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fromMy = getArguments().getBoolean("from_my");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateCountText();
    }

    /**
     * Reports how many albums are listed, 0 before the first adapter exists.
     */
    @Override
    public int ensureErrorView() {
        return albumAdapter == null ? 0 : albumAdapter.getCount();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Albums saved in onSaveInstanceState() are reused so a rotation does not start a new load.
        // Without them the cached load is used.
        if (savedInstanceState != null) {
            ArrayList<AudioAlbum> datas = savedInstanceState.getParcelableArrayList("datas");
            if (datas != null)
                showAlbums(datas);
            else
                loadAlbums(true);
        } else
            loadAlbums(true);
    }

    /**
     * The refresh indicator goes on before the request; showAlbums() or showLoadError() turns it
     * off.
     */
    private void loadAlbums(final boolean cache) {
        pullAttacher.setRefreshing(true);
        requestAlbums(cache);
    }

    private void requestAlbums(boolean cache) {
        AlbumLoadTask task = new AlbumLoadTask(cache, VkAccount.getInstance().userId, false, true);

        // The subscription lasts only until the view is destroyed, so neither callback runs
        // against a destroyed list.
        BackgroundRunner.runInBackgroundBound(task, bindUntilEvent(FragmentEvent.DESTROY_VIEW)).subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object res) {
                showAlbums((ArrayList) res);
            }
        }, new rx.functions.Action1() {
            @Override
            public void call(Object res) {
                showLoadError((Throwable) res);
            }
        });
    }

    public void showAlbums(ArrayList albums) {
        pullAttacher.setRefreshing(false);

        // A null list shows an unknown error and an empty list the nothing-found message; in both
        // cases the adapter keeps its previous items.
        if (albums == null)
            showErrorRes(R.string.error, R.string.error_unknown);

        else if (albums.size() == 0)
            showErrorRes(R.string.nothing_found, R.string.nothing_found_pull);

        else {
            // The adapter is created and attached once; later loads only swap its items.
            if (albumAdapter == null) {
                albumAdapter = new AlbumListAdapter(getActivity(), albums);
                listView.setAdapter(albumAdapter);
            } else
                albumAdapter.setItems(albums);

            updateCountText();
        }
    }

    public void showLoadError(Throwable err) {
        pullAttacher.setRefreshing(false);

        showError(R.string.error, ErrorMessages.getErrorMessage(err));

        // Emptying the list keeps stale albums from showing under the error.
        if (albumAdapter != null)
            albumAdapter.setItems(new ArrayList());
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (albumAdapter == null)
            return;

        // Nothing is saved before the first load. onActivityCreated() then loads again.
        bundle.putParcelableArrayList("datas", albumAdapter.items);
    }

    @Override
    public boolean nameExists(String name) {
        if (albumAdapter == null || albumAdapter.items == null)
            return false;

        // Exact, case-sensitive match against each album title in turn.
        for (int i = 0; i < albumAdapter.getCount(); ++i)
            if (((AudioAlbum) albumAdapter.getItemAt(i)).title.equals(name))
                return true;

        return false;
    }

    @Override
    public void onSelected(final String name) {
        pullAttacher.setRefreshing(true);

        VkIdResolver resolver = new VkIdResolver(getActivity());
        TaskListener listener = new TaskListener() {
            @Override
            public void onResult(Object result) {
                Long res = (Long) result;
                // Returns early when isUnavailable() is true, before any view or string resource
                // is touched.
                if (isUnavailable())
                    return;

                pullAttacher.setRefreshing(false);

                if (res == null)
                    ToastUtils.showShort(getString(R.string.error_unknown));
                else if (albumAdapter != null) {
                    // Inserting at index 0 makes the new album position 0, which the
                    // onItemClick(null, null, 0, 0) call below syncs into; onItemClick() reads
                    // only the position, so null parent and view are enough.
                    albumAdapter.addItem(0, new AudioAlbum(res, name));

                    ObjectFileStore store = new ObjectFileStore(AudioAlbum.class);
                    // The whole list, the new album included, is written to the ObjectFileStore
                    // for AudioAlbum.
                    store.save(albumAdapter.items);

                    updateCountText();
                    onItemClick(null, null, 0, 0);
                }
            }

            @Override
            public void onMessage(String msg) {
                if (isUnavailable())
                    return;

                pullAttacher.setRefreshing(false);
                ToastUtils.showShort(getString(R.string.error) + ": " + msg);
            }
        };

        resolver.setCallback(listener);
        resolver.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        VkAudioSyncTask task = new VkAudioSyncTask(getActivity());

        TaskListener listener = new TaskListener() {
            @Override
            public void onResult(Object result) {
                Boolean res = (Boolean) result;
                if (isUnavailable())
                    return;

                pullAttacher.setRefreshing(false);

                // Only a true result counts as success and calls dismissAllowingStateLoss().
                if (res) {
                    ToastUtils.showShortRes(R.string.successfully);
                    dismissAllowingStateLoss();

                } else
                    ToastUtils.showShortRes(R.string.error);
            }

            @Override
            public void onMessage(String msg) {
                if (isUnavailable())
                    return;

                pullAttacher.setRefreshing(false);
                ToastUtils.showShort(msg);
            }
        };

        task.setCallback(listener);
        // The indicator goes on here; both callbacks turn it off again.
        pullAttacher.setRefreshing(true);

        // position indexes albumAdapter, so the adapter must already exist; the task gets fromMy,
        // the playlists and this album id, in that order.
        long album = ((AudioAlbum) albumAdapter.getItemAt(position)).album_id;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fromMy, playlists, album);
    }

    @Override
    public void onRefreshStarted(View view) {
        // A pull refresh passes cache as false, where loadAlbums() from onActivityCreated() passes
        // true; the indicator is not switched on here.
        requestAlbums(false);
    }
}
