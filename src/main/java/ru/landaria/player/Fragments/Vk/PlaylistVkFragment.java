/*
 * Lists audio albums owned by the user, a friend or a group. For the user's own albums it also
 * creates, renames and deletes them through background tasks. The items field holds the full list,
 * while the adapter shows it or a search-filtered subset. Each mutation updates both and then
 * saves a copy of items on a new thread through setupSearchActionBar. Dialogs are shown under
 * fixed tags, and after recreation onActivityCreated finds them by those tags and re-links them to
 * this fragment's callbacks and delete handler. editPosition links a rename dialog to its row and
 * is kept in the saved state.
 */
package ru.landaria.player.Fragments.Vk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import ru.landaria.player.Datas.vk.AudioAlbum;
import ru.landaria.player.Dialogs.DeleteConfirmListener;
import ru.landaria.player.Dialogs.NewPlaylistDialog;
import ru.landaria.player.Dialogs.PlaylistEditCallback;
import ru.landaria.player.Dialogs.SureDialog;
import ru.landaria.player.Helpers.ListSaver;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.AddPlaylistTask;
import ru.landaria.player.Tasks.PlaylistsLoadTask;
import ru.landaria.player.Tasks.TaskListener;
import ru.landaria.player.Utils.DownloadPathUtils;
import ru.landaria.player.Utils.ItemsList;
import ru.landaria.player.Utils.PlaylistUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.adapters.ItemAdapter;

public class PlaylistVkFragment extends AbstractVkFragment {

    /**
     * Decoded from the icon ordinal in the arguments. It picks the icon, the option menu, the row
     * menu, the tracks fragment opened on click, and the caching in updateSearchIcons.
     */
    ItemsList itemsList;
    private long vkId;
    private String title;

    /**
     * Renames the album at editPosition once the dialog returns a name.
     */
    private final PlaylistEditCallback editCallback = new PlaylistEditCallback() {
        @Override
        public boolean isNameTaken(String name) {
            // Every name is accepted for a rename.
            return false;
        }

        @Override
        public void onNameEntered(final String name) {
            AlbumRenameTask task = new AlbumRenameTask(getActivity());
            task.setListener(new TaskListener() {
                @Override
                public void onResult(Object o) {
                    // The untyped result is cast and routed to the Boolean overload below.
                    onResult((Boolean) o);
                }

                @Override
                public void onError(String message) {
                    // Results can arrive after the fragment is gone, so each handler checks before
                    // touching the UI.
                    if (isFragmentDestroyed()) return;

                    ToastUtils.showShort(getString(R.string.error) + ": " + message);
                }

                public void onResult(Boolean result) {
                    if (isFragmentDestroyed()) return;
                    if (result) {
                        ToastUtils.showShortRes(R.string.successfully);
                        // The size check guards against the list having shrunk while the task ran.
                        if (items != null && adapter.list.size() > editPosition) {
                            AudioAlbum old = (AudioAlbum) adapter.getItemAt(editPosition);
                            // The renamed copy keeps the album id and takes only the new title.
                            AudioAlbum renamed = new AudioAlbum(old.album_id, name);
                            adapter.replace(editPosition, renamed);
                            // With no search active the adapter holds the full list, so items
                            // follows it; during a search the album is replaced in items too.
                            if (DownloadPathUtils.isEmpty(getSearchQuery()))
                                items = adapter.list;
                            else {
                                // indexOf uses AudioAlbum's equals. At -1 the full list is left as
                                // it is.
                                int index = items.indexOf(old);
                                if (index >= 0)
                                    items.set(index, renamed);
                            }
                            setupSearchActionBar();
                        }
                    } else {
                        ToastUtils.showShortRes(R.string.error);
                    }
                }
            });

            // The task gets the new name and the album id read now from the row at editPosition.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name,
                    ((AudioAlbum) adapter.getItemAt(editPosition)).album_id);

        }
    };

    /**
     * Creates a new album and rejects names already used by a loaded album.
     */
    private final PlaylistEditCallback createCallback = new PlaylistEditCallback() {
        @Override
        public boolean isNameTaken(String name) {
            // With nothing loaded, every name is accepted.
            if (adapter == null || adapter.list == null || items == null)
                return false;

            for (AudioAlbum album : (ArrayList<AudioAlbum>) items) {
                // Exact, case-sensitive match against the titles of the full, unfiltered list.
                if (album.title.equals(name))
                    return true;
            }
            return false;
        }

        @Override
        public void onNameEntered(final String name) {
            AddPlaylistTask task = new AddPlaylistTask(getActivity());
            task.setListener(new TaskListener() {
                @Override
                public void onResult(Object o) {
                    onResult((Long) o);
                }

                @Override
                public void onError(String message) {
                    if (isFragmentDestroyed()) return;

                    ToastUtils.showShort(getString(R.string.error) + ": " + message);
                }

                public void onResult(Long id) {
                    if (isFragmentDestroyed()) return;

                    // A null or 0 id counts as failure.
                    if (id != null && id != 0) {
                        if (adapter != null) {
                            // The new album goes to the front of the full list. Rerunning the
                            // current search rebuilds the shown list from it.
                            items.add(0, new AudioAlbum(id, name));
                            onSearchQuery(getSearchQuery());
                        }
                    } else {
                        ToastUtils.showShort(getString(R.string.error) + getString(R.string.error_unknown));
                    }
                }
            });


            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
        }
    };
    /**
     * The starting value holds until showEditDialog sets a row.
     */
    int editPosition = 666;

    @Override
    protected ItemAdapter createAdapter(ArrayList list) {
        return buildAdapter(list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        vkId = args.getLong("vk_id");
        itemsList = PlaylistUtils.itemsListFromOrdinal(args.getInt("icon"));
        title = args.getString("title");
        // Restoring it lets a rename confirmed after recreation target the same row.
        if (savedInstanceState != null)
            editPosition = savedInstanceState.getInt("edit_position", editPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("edit_position", editPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Dialogs restored by the fragment manager are looked up under the tags used when they
            // were shown and given this fragment's callbacks.
            NewPlaylistDialog playlistDialog = (NewPlaylistDialog) getActivity().getSupportFragmentManager().findFragmentByTag("tag_create");
            if (playlistDialog != null) {
                playlistDialog.setCallback(createCallback);
            }
            playlistDialog = (NewPlaylistDialog) getActivity().getSupportFragmentManager().findFragmentByTag("tag_edit");
            if (playlistDialog != null) {
                playlistDialog.setCallback(editCallback);
            }
            // A pending delete confirmation is routed back to deleteAlbum with its position.
            SureDialog deleteDialog = (SureDialog) getActivity().getSupportFragmentManager().findFragmentByTag("SureDialog");
            if (deleteDialog != null) {
                deleteDialog.setListener(new DeleteConfirmListener() {
                    @Override
                    public void onConfirm(int position) {
                        deleteAlbum(position);
                    }
                });
            }
        }
        // The music icon is the default. Group and friend album lists swap in their own icons.
        int ic = R.attr.menu_ic_music;
        if (itemsList.equals(ItemsList.GroupsPlaylistsVk))
            ic = R.attr.menu_ic_group;
        else if (itemsList.equals(ItemsList.FriendsPlaylistVk))
            ic = R.attr.menu_ic_friend;
        setTitleAndIcon(title, ic);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        itemsList = PlaylistUtils.itemsListFromOrdinal(getArguments().getInt("icon"));
        // Only the user's own album list gets the menu. In search mode the search view is shown
        // only when this fragment is nested in a parent.
        if (itemsList.equals(ItemsList.MyPlaylistsVk)) {
            if (searchMode) {
                if (getParentFragment() != null)
                    showSearchView();
            } else {
                inflater.inflate(R.menu.bar_playlist, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemNewPlaylist:
                NewPlaylistDialog newPlaylistDialog = NewPlaylistDialog.newInstance(1,
                        adapter == null ? 0 : adapter.getCount());
                newPlaylistDialog.setCallback(createCallback);
                newPlaylistDialog.show(getActivity().getSupportFragmentManager(), "tag_create");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Writes a copy of items through ListSaver on a new thread on each call, keeping the UI
     * thread free.
     */
    final void setupSearchActionBar() {
        // The copy is taken on the calling thread, so later changes to items do not affect the
        // save running on the new thread.
        final ArrayList copy = new ArrayList(items);
        new Thread(new Runnable() {
            @Override
            public void run() {
                new ListSaver(AudioAlbum.class).save(copy);
            }
        }).start();
    }

    @Override
    protected void updateSearchIcons(boolean force_load) {
        PlaylistsLoadTask task = new PlaylistsLoadTask(getActivity());
        task.setListener(this);
        // Caching applies only to the user's own albums, and force loading also requires caching.
        // For a friend's list, force_load true still passes false. Arguments are: force, owner id,
        // is-group, cache.
        boolean cache = itemsList.equals(ItemsList.MyPlaylistsVk);
        task.execute(force_load && cache, vkId,
                itemsList.equals(ItemsList.GroupsPlaylistsVk), cache);
    }

    @Override
    protected void showItems(boolean clear, ArrayList list) {
        // The list shown is stored in the arguments under "playlists".
        getArguments().putParcelableArrayList("playlists", list);

        super.showItems(clear, list);

        // When nested, the adapter is attached only if the list view has none yet.
        if (getParentFragment() != null && listView.getAdapter() == null)
            listView.setAdapter(adapter);
    }

    protected PlaylistsAdapter buildAdapter(ArrayList list) {
        // The user's own albums get a per-row album menu. Others get an empty one.
        return new PlaylistsAdapter(this, getActivity(), list, this,
                itemsList.equals(ItemsList.MyPlaylistsVk) ? R.menu.action_vk_album : R.menu.bar_empty);
    }

    @Override
    protected ArrayList searchItems(String query) {
        ArrayList list = new ArrayList();
        if (items != null) {
            for (AudioAlbum album : (ArrayList<AudioAlbum>) items) {
                // Substring match of the lowercased title against the query as passed.
                if (album.title.toLowerCase().contains(query)) {
                    list.add(album);
                }
            }
        }
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioAlbum album = (AudioAlbum) adapter.getItemAt(position);
        // The user's own albums open ListPlaylistVkFragment by album id. Other albums open
        // ListVkTracksFragment with this list's type, the album id, and the owner's vkId as the
        // second id.
        AbstractVkListFragment fragment = itemsList.equals(ItemsList.MyPlaylistsVk)
                ? ListPlaylistVkFragment.newInstance(album.title, null, album.album_id)
                : ListVkTracksFragment.newInstance(album.title, itemsList, null, album.album_id, vkId);
        getMainActivity().getSlidingMenu().setTouchModeAbove(1);
        openFragment(fragment, true);
    }

    void deleteAlbum(final int position) {
        AlbumDeleteTask task = new AlbumDeleteTask(getActivity());
        task.setListener(new TaskListener() {
            @Override
            public void onResult(Object o) {
                onResult((Boolean) o);
            }

            @Override
            public void onError(String message) {
                if (isDetached() || getActivity() == null) return;

                ToastUtils.showShort(getString(R.string.error) + " " + message);
            }

            public void onResult(Boolean result) {
                if (isFragmentDestroyed()) return;

                if (result) {
                    // The removed object is kept so it can be taken out of the full list during a
                    // search.
                    if (items != null && adapter.list.size() > position) {
                        Object removed = adapter.getItemAt(position);
                        adapter.remove(position);
                        // With no search active, the adapter holds the full list, so items follows
                        // it.
                        if (DownloadPathUtils.isEmpty(getSearchQuery()))
                            items = adapter.list;
                        else
                            items.remove(removed);
                        setupSearchActionBar();
                    }
                } else {
                    ToastUtils.showShortRes(R.string.error);
                }
            }
        });
        // The album id is read when the task starts. position indexes the adapter's current list.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                ((AudioAlbum) adapter.getItemAt(position)).album_id);
    }

    void showEditDialog(int position) {
        // Remembered so editCallback knows which album to rename, and saved across recreation.
        editPosition = position;
        NewPlaylistDialog editDialog = NewPlaylistDialog.newInstance(2,
                adapter == null ? 0 : adapter.getCount());
        editDialog.setCallback(editCallback);
        editDialog.show(getActivity().getSupportFragmentManager(), "tag_edit");
    }
}
