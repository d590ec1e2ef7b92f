/*
 * Lists the VK audio albums described by the VkStateData in the arguments: the user's own, a
 * group's or a friend's. Albums load through AlbumLoadTask and are filtered by title. Only the
 * user's own list gets a create item in the menu and a rename and delete context menu. Create goes
 * through VkIdResolver, rename through ApiCallTask and delete through AudioIdTask. Each successful
 * result updates both the adapter rows and the full items list, and rename and delete then write
 * the list to the cache with saveAlbums. Dialog callbacks are re-attached after recreation, and
 * editPosition is kept in saved state so a pending rename still targets its row.
 */
package ru.landaria.player.Fragments.Vk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

import ru.landaria.player.App;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.VkStateData;
import ru.landaria.player.Datas.vk.AudioAlbum;
import ru.landaria.player.Dialogs.InputCallback;
import ru.landaria.player.Dialogs.ItemIndexListener;
import ru.landaria.player.Dialogs.NewPlaylistDialog;
import ru.landaria.player.Dialogs.SureDialog;
import ru.landaria.player.Helpers.ObjectFileStore;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.AlbumLoadTask;
import ru.landaria.player.Tasks.TaskListener;
import ru.landaria.player.Tasks.VkIdResolver;
import ru.landaria.player.adapters.ListDataAdapter;
import ru.landaria.player.utils.BackgroundRunner;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.utils.TrackFiles;

import rx.Observable;

public class PlaylistsVkFragment extends AbsVkFragment {
	/**
	 * Adapter position of the album being renamed. showEditDialog sets it, and it is saved under
	 * "edit_position". It is read twice: once for the album id sent with the request, and again
	 * for the row replaced when the result arrives.
	 */
	int editPosition = 666;
	VkStateData state;

	@Override
	protected ListDataAdapter createAdapter(ArrayList items) {
		return createAdapter2(items);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must hold a VkStateData under "extra.state". Every later switch on
		// state.list depends on it.
		state = getArguments().getParcelable("extra.state");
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
		// Callbacks are set on the dialogs through setters, so dialogs restored under the tags
		// used in show() ("tag_create", "tag_edit", "SureDialog") get their listeners set here
		// again.
		if (savedInstanceState != null) {
			final NewPlaylistDialog nd2 = (NewPlaylistDialog) getActivity().getSupportFragmentManager().findFragmentByTag("tag_create");
			if (nd2 != null)
				nd2.setInputCallback(createDialogListener);
			final NewPlaylistDialog nd3 = (NewPlaylistDialog) getActivity().getSupportFragmentManager().findFragmentByTag("tag_edit");
			if (nd3 != null)
				nd3.setInputCallback(editDialogListener);
			final SureDialog sd = (SureDialog) getActivity().getSupportFragmentManager().findFragmentByTag("SureDialog");
			if (sd != null) {
				sd.setCallback(
						new ItemIndexListener() {
							@Override
							public void onConfirm(int index) {
								deleteAlbum(index);
							}
						}
				);
			}
		}
		// The title icon depends on the list type: group, friend, or music for anything else.
		int iconId;
		if (state.list.equals(ItemList.GroupsPlaylistsVk)) {
			iconId = R.attr.menu_ic_group;
		} else if (state.list.equals(ItemList.FriendsPlaylistVk)) {
			iconId = R.attr.menu_ic_friend;
		} else {
			iconId = R.attr.menu_ic_music;
		}
		setTitle(state.getTitle2(), iconId);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Reads state again if it is still unset, so the checks below can rely on it.
		if (state == null) {
			state = getArguments().getParcelable("extra.state");
		}
		// Only the user's own album list offers the new-playlist item. While a search is active,
		// the action bar is updated for search instead, and only when this fragment is nested in a
		// parent.
		if (state.list.equals(ItemList.MyPlaylistsVk)) {
			if (!searchActive) {
				addPlaylistMenuItem(menu);
			} else if (getParentFragment() != null) {
				updateActionBarForSearch();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.itemNewPlaylist:
				// Mode 1 creates and mode 2 (in showEditDialog) renames. The count is the
				// adapter's row count, or 0 before any adapter exists.
				final NewPlaylistDialog nd2 = NewPlaylistDialog.newInstance(
						1,
						listSource == null ? 0 : ((PlaylistsAdapter) listSource).getCount());
				nd2.setInputCallback(createDialogListener);
				nd2.show(getActivity().getSupportFragmentManager(), "tag_create");
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


	private final InputCallback createDialogListener = new InputCallback() {
		@Override
		public boolean nameExists(String text) {
            // A case-insensitive duplicate check against the rows now in the adapter. It is false
            // when there is no adapter or its item list is null.
            return listSource != null && ((PlaylistsAdapter) listSource).items != null && isNameExists(text);
		}

        private boolean isNameExists(String text) {
            for (int index = 0; index < ((PlaylistsAdapter) listSource).getDataCount(); index++) {
                if (((AudioAlbum) ((PlaylistsAdapter) listSource).getItemAt(index)).title.equalsIgnoreCase(text)) {
                    return true;
                }
            }
            return false;
        }

		@Override
		public void onSelected(final String text) {
			// VkIdResolver takes the title, and its result is taken as the new album id. A null or
			// 0 result shows an unknown-error toast.
			final VkIdResolver c = new VkIdResolver(getActivity());
			c.setCallback(new TaskListener() {
				@Override
				public void onResult(Object value) {
					onPlaylistCreated((Long) value);
				}

				public void onPlaylistCreated(Long result) {
					if (shouldReload())
						return;
					if (result == null || result == 0) {
						ToastUtils.showShort(getString(R.string.error_unknown));
						return;
					}
					if (listSource != null) {
						// The new album goes to the front of the full list. The current search
						// text is then applied again, so the adapter shows the album only if it
						// matches. For example, with the filter "rock", creating "Jazz" adds it to
						// items, but it stays hidden.
						items.add(0, new AudioAlbum(result, text));
						onSearchQuery(getSearchText());
					}
				}

				@Override
				public void onMessage(String message) {
					if (shouldReload())
						return;
					ToastUtils.showShort(getString(R.string.error) + ": " + message);
				}
			});
			c.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text);
		}
	};
	private final InputCallback editDialogListener = new InputCallback() {
		@Override
		public boolean nameExists(String text) {
			// Renaming does no duplicate-name check.
			return false;
		}

		@Override
		public void onSelected(final String text) {
			// The request carries the new title and the album_id of the row at editPosition. That
			// id is read when the task starts, in the executeOnExecutor call below.
			final ApiCallTask c = new ApiCallTask(getActivity());
			c.setCallback(new TaskListener() {
				@Override
				public void onResult(Object value) {
					onPlaylistRenamed((Boolean) value);
				}

				public void onPlaylistRenamed(Boolean value) {
					if (shouldReload())
						return;
					if (value) {
						ToastUtils.showShortRes(R.string.successfully);
						// The success toast is already shown. The local update is skipped when
						// items is null or editPosition is past the adapter's rows, for example
						// after the list reloaded shorter.
						if (items == null || ((PlaylistsAdapter) listSource).items.size() <= editPosition)
							return;
						AudioAlbum old = (AudioAlbum) ((PlaylistsAdapter) listSource).getItemAt(editPosition);
						// The renamed copy keeps the old album_id, so only the title changes.
						AudioAlbum renamed = new AudioAlbum(old.album_id, text);
						((PlaylistsAdapter) listSource).setItemAt(editPosition, renamed);
						// With no filter active, the adapter list is the full list, so items
						// adopts it. With a filter, the album is replaced in items too.
						if (TrackFiles.isBlank(getSearchText())) {
							items = ((PlaylistsAdapter) listSource).items;
						} else if (items.indexOf(old) >= 0) {
							// This lookup depends on AudioAlbum equality. If the old album is not
							// found in items, items stays unchanged.
							items.set(items.indexOf(old), renamed);
						}
						saveAlbums();
					} else {
						ToastUtils.showShortRes(R.string.error);
					}
				}

				@Override
				public void onMessage(String message) {
					if (shouldReload())
						return;
					ToastUtils.showShort(getString(R.string.error) + ": " + message);
				}
			});
			c.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					text,
					((AudioAlbum) ((PlaylistsAdapter) listSource).getItemAt(editPosition)).album_id);
		}
	};

	/**
	 * Opens the tracks of the clicked album. The owner id is null for the user's own list and
	 * state.id otherwise, and state.title is passed on. Full-screen touch mode lets the sliding
	 * menu be dragged from anywhere over the tracks screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final AudioAlbum album = (AudioAlbum) ((PlaylistsAdapter) listSource).getItemAt(position);
		final TracksVkFragment df = TracksVkFragment.newInstance(new VkStateData(
				state.list,
				album.title,
				null,
				state.list == ItemList.MyPlaylistsVk ? null : state.id,
				album.album_id,
				state.title));
		getMainActivity().getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		replaceFragment(df, false);
	}

	@Override
	protected Fragment getHostFragment() {
		// Group albums return to GroupsVkFragment and friend albums to FriendsVkFragment. Any
		// other list uses the parent's host.
		switch (state.list) {
			case GroupsPlaylistsVk:
				return new GroupsVkFragment();
			case FriendsPlaylistVk:
				return new FriendsVkFragment();
		}
		return super.getHostFragment();
	}

	@Override
	protected boolean isSearchDisabled() {
		// Search is turned off for friend and group album lists. Other lists follow the parent's
		// rule.
		switch (state.list) {
			case FriendsPlaylistVk:
			case GroupsPlaylistsVk:
				return true;
			default:
				return super.isSearchDisabled();
		}
	}

	@Override
	protected void updateAdapter(boolean stopRefresh, ArrayList items) {
		// Each loaded list is also kept in the arguments bundle under "playlists" before the
		// adapter is updated.
		getArguments().putParcelableArrayList("playlists", items);
		super.updateAdapter(stopRefresh, items);
	}

	@Override
	protected Observable updateSearchIcons(boolean fromCache) {
		// The cache is used only when fromCache is set and the list is the user's own. Group and
		// friend albums always load fresh.
		final boolean is_my = state.list.equals(ItemList.MyPlaylistsVk);
		return BackgroundRunner.runInBackground(new AlbumLoadTask(fromCache && is_my,
				state.getOwnerId(), state.list.equals(ItemList.GroupsPlaylistsVk), is_my));
	}

	protected PlaylistsAdapter createAdapter2(ArrayList items) {
		// Only the user's own list gets a context-menu helper. The others pass null, so their rows
		// get no rename or delete menu.
		return new PlaylistsAdapter(this, getActivity(),
				items,
				state.list.equals(ItemList.MyPlaylistsVk) ? updateSearchBarLayout() : null,
				listView);
	}

	@Override
	protected ArrayList filter(String text) {
		ArrayList items = new ArrayList();
		if (this.items != null) {
			for (AudioAlbum a : (ArrayList<AudioAlbum>) this.items) {
				// Only the title is lowercased, so the text must already be lowercase to match.
				// "Rock Mix" matches "rock" but not "Rock".
				if (a.title.toLowerCase().contains(text)) {
					items.add(a);
				}
			}
		}
		return items;
	}

	// Writes a copy of the current album list to the local cache off the UI thread
	final void saveAlbums() {
		// The copy is taken on the calling thread, so later changes to items do not reach the
		// background write.
		final ArrayList copy = new ArrayList(items);
		new Thread(new Runnable() {
			@Override
			public void run() {
				new ObjectFileStore(AudioAlbum.class).save(copy);
			}
		}).start();
	}

	/**
	 * position is an adapter position. Its album_id is read at once, when the task starts.
	 */
	private void deleteAlbum(final int position) {
		AudioIdTask audioIdTask = new AudioIdTask(getActivity());
		audioIdTask.setCallback(new TaskListener() {
			@Override
			public void onResult(Object value) {
				onAlbumDeleted((Boolean) value);
			}

			public void onAlbumDeleted(Boolean value) {
				if (shouldReload())
					return;
				if (value) {
					// Skips the local removal when the list is gone or now has too few rows for
					// position.
					if (items == null || ((PlaylistsAdapter) listSource).items.size() <= position) return;
					Object removed = ((PlaylistsAdapter) listSource).getItemAt(position);
					((PlaylistsAdapter) listSource).removeItemAt(position);
					// With no filter, items adopts the adapter list. With a filter, the same album
					// object is removed from the full list by equality.
					if (TrackFiles.isBlank(getSearchText())) {
						items = ((PlaylistsAdapter) listSource).items;
					} else {
						items.remove(removed);
					}
					saveAlbums();
				} else {
					ToastUtils.showShortRes(R.string.error);
				}
			}

			@Override
			public void onMessage(String message) {
				// Unlike the other callbacks, this checks only that the fragment is still attached
				// to an activity before showing the toast.
				if (isDetached() || getActivity() == null)
					return;
				ToastUtils.showShort(message);
			}
		});
		audioIdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ((AudioAlbum) ((PlaylistsAdapter) listSource).getItemAt(position)).album_id);
	}

	/**
	 * The position is stored before the dialog opens, so both the saved state and the rename
	 * callback know which row to change.
	 */
	private void showEditDialog(int position) {
		editPosition = position;
		NewPlaylistDialog nd2 = NewPlaylistDialog.newInstance(
				2,
				listSource == null ? 0 : ((PlaylistsAdapter) listSource).getCount());
		nd2.setInputCallback(editDialogListener);
		nd2.show(getActivity().getSupportFragmentManager(), "tag_edit");
	}

	@Override
	public ContextMenuHelper updateSearchBarLayout() {
		// Context menu for the user's own albums: rename and delete.
		return new ContextMenuHelper(this, state.list) {
			@Override
			protected void inflateMenu(PopupMenu menu, int position) {
				menu.inflate(R.menu.action_local_playlist);
			}

			@Override
			public boolean onMenuItemSelected(int itemId, final int position) {
				switch (itemId) {
					case R.id.itemEditAlbum:
						showEditDialog(position);
						return true;
					case R.id.itemDeleteList:
						// If the "deletePlaylstNoAsk" preference is true, the album is deleted
						// without asking. Otherwise SureDialog carries the position and hands it
						// back to onConfirm. The preference key is passed to the dialog as well.
						if (App.getPreferences().getBoolean("deletePlaylstNoAsk", false))
							deleteAlbum(position);
						else {
							SureDialog sd = SureDialog.newInstance(
									"deletePlaylstNoAsk", PlaylistsVkFragment.this.getString(R.string.delete_playlist), position);
							sd.setCallback(new ItemIndexListener() {
								@Override
								public void onConfirm(int index) {
									deleteAlbum(index);
								}
							});
							sd.show(PlaylistsVkFragment.this.getActivity().getSupportFragmentManager(), "SureDialog");
						}
						return true;
				}
				return super.onMenuItemSelected(itemId, position);
			}
		};
	}

}
