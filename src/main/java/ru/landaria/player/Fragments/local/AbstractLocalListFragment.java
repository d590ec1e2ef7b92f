/*
 * Base for screens that list individual tracks, adding a per-track menu (ringtone, info, delete,
 * add to playlist), a sort dialog and syncing of the list with PlayingService's playlist. The
 * track list and folder path arrive in the fragment arguments under "tracks" and "path", and
 * onUserVisibilityChanged writes the reloaded list back under "tracks" so a recreated fragment
 * reads it in onCreate. Deletion removes the file, its database rows, its MediaStore entry and its
 * cache entry, then the list row.
 */
package ru.landaria.player.Fragments.local;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Dialogs.DeleteConfirmListener;
import ru.landaria.player.Dialogs.DialogCallback;
import ru.landaria.player.Dialogs.InfoDialog;
import ru.landaria.player.Dialogs.PrefDialog;
import ru.landaria.player.Dialogs.SureDialog;
import ru.landaria.player.Dialogs.ToPlaylistDialog;
import ru.landaria.player.Fragments.AbstractListFragment;
import ru.landaria.player.Fragments.SettingsFragment;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.DatabaseHelper;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.TaskFlags;
import ru.landaria.player.Utils.DownloadPathUtils;
import ru.landaria.player.Utils.ItemsList;
import ru.landaria.player.Utils.PlaylistUtils;
import ru.landaria.player.utils.ToastUtils;

public abstract class AbstractLocalListFragment extends AbstractListFragment implements DialogCallback {

	protected boolean filenameList;
	protected String path;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both values are read from the arguments without a null check, so the fragment must be
		// created with an arguments Bundle.
		path = getArguments().getString("path");
		originalList = getArguments().getParcelableArrayList("tracks");
	}

	@Override
	protected void refreshAdapter() {
		SharedPreferences prefs = PlaylistUtils.getSortPreferences(getActivity());
		PlaylistUtils.saveList(title, listType, prefs, path, getSearchQuery());
	}

	protected void getPreviewTracks() {
		adapter.setSelectionMode(true);
		emptyView.showLoading();
		if (pullToRefreshLayout != null) {
			MainActivity mainActivity = getMainActivity();
			mainActivity.setPullToRefresh(this, pullToRefreshLayout);
		}
	}

	@Override
	public void updateTrack(int index, Audio audio) {
		adapter.setItem(index, audio);
		MainActivity activity = getMainActivity();
		activity.player.saveState();
		// The player's current track is refreshed only when this list is the one playing and the
		// edited index is the current one; otherwise only the adapter row and the saved state
		// change.
		if (PlaylistUtils.isSameList(adapter.items, PlayingService.playlist)
				&& index == activity.player.getCurrentIndex())
			activity.player.refreshCurrentTrack();
	}

	protected void addToPlaylist(int pos) {
		if (TaskFlags.running) {
			ToastUtils.showWaitMessage();
		} else {
			ArrayList<Audio> itemsList = new ArrayList<Audio>();
			itemsList.add((Audio) adapter.items.get(pos));
			ToPlaylistDialog dialog = ToPlaylistDialog.newInstance(itemsList);
			dialog.show(getFragmentManager(), "ToPlaylistDialog");
		}
	}

	public void showTrackInfo(int pos) {
		Audio audio = (Audio) adapter.getItemAt(pos);
		// Tags are checked on the file path first, and an invalid file gets an error toast instead
		// of the dialog.
		if (MainActivity.isValidTags(audio.getPath())) {
			InfoDialog dialog = InfoDialog.newInstance(audio, pos);
			dialog.setListener(this);
			dialog.show(getFragmentManager(), "InfoDialog");
		} else
			ToastUtils.showShort(getString(R.string.error) + " Invalid file");
	}

	@Override
	public void onReload() {
		getPreviewTracks();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.bar_sort, menu);
	}

	private void deleteTrack(int pos) {
		final MainActivity activity = getMainActivity();
		Audio audio = (Audio) adapter.getItemAt(pos);
		final String path = audio.getPath();
		// The file is removed before any database work, then all playlist tables and the alltracks
		// row are cleared in one transaction, so the rows for the path go together.
		new File(path).delete();
		DatabaseHelper db = DatabaseHelper.getInstance();
		db.database.beginTransactionNonExclusive();
		String[] tables = db.getPlaylistTables();
		for (String table : tables) {
			db.removeFromTable(audio, table);
		}
		db.database.delete("alltracks", "_data = ?", new String[]{path});
		// Marking the transaction successful before endTransaction is what commits it; ending it
		// without the mark rolls every removal back.
		db.database.setTransactionSuccessful();
		db.database.endTransaction();
		deleteFromMediaStore(activity, path);
		PlayerDatabase.getInstance().deleteCachedByPath(path);
		removeTrack(activity, pos);
	}

	/**
	 * Removes the MediaStore entry whose data path equals the given path.
	 */
	public static void deleteFromMediaStore(Context context, String path) {
		// Any exception from the resolver is caught and dropped, so callers get no signal when the
		// MediaStore delete fails.
		try {
			ContentResolver resolver = context.getContentResolver();
			if (null != resolver && null != path) {
				String[] whereValuesStrings = {path};
				resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + " = ?", whereValuesStrings);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onItemMenuSelected(MenuItem item, int pos) {
		switch (item.getItemId()) {
			case R.id.itemSetAsRingtone:
				MainActivity activity = getMainActivity();
				Audio audio = (Audio) adapter.items.get(pos);
				activity.setAsRingtone(audio);
				break;

			case R.id.itemInfo:
				showTrackInfo(pos);
				break;

			case R.id.itemDeleteFile:
				confirmDelete(pos);
				break;

			case R.id.itemToPlaylist:
				addToPlaylist(pos);
				break;

			default:
				return super.onItemMenuSelected(item, pos);
		}
		hideSearchKeyboard();
		return true;
	}

	protected void confirmDelete(final int index) {
		if (TaskFlags.running)
			ToastUtils.showShortRes(R.string.please_wait);
		else {
			SharedPreferences prefs = SettingsFragment.getPreferences(getActivity());
			// When "deleteFileNoAsk" is set, the file is deleted at once; otherwise the index goes
			// to SureDialog and comes back through onDeleteConfirmed.
			if (prefs.getBoolean("deleteFileNoAsk", false)) {
				deleteTrack(index);
			} else {
				SureDialog sure = SureDialog.newInstance("deleteFileNoAsk", getString(R.string.delete), index);
				sure.setListener(new DeleteConfirmListener() {
					@Override
					public void onDeleteConfirmed(int index) {
						deleteTrack(index);
					}
				});
				sure.show(getFragmentManager(), "SureDialog");
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == R.id.itemSort) {
			String orderBy;
			int defOrder;
			String[] sortArray = getResources().getStringArray(R.array.sort_array);
			if (listType == ItemsList.Album) {
				defOrder = 6;
				orderBy = "Album";
			} else if (listType == ItemsList.Artist) {
				defOrder = 0;
				orderBy = "Artist";
			} else if (listType == ItemsList.Playlist || listType == ItemsList.PlsFile) {
				defOrder = 0;
				orderBy = "Playlist";
				// Playlists offer only the first three sort entries, which requires sort_array to
				// hold at least three items or arraycopy throws.
				String[] sortCuted = new String[3];
				System.arraycopy(sortArray, 0, sortCuted, 0, 3);
				sortArray = sortCuted;
			} else if (listType == ItemsList.Genre) {
				defOrder = 2;
				orderBy = "Genre";
			} else if (listType == ItemsList.Folders) {
				defOrder = 0;
				orderBy = "Folder";
			} else {
				defOrder = 2;
				orderBy = "";
			}
			SharedPreferences prefs = SettingsFragment.getMainPreferences();
			// The keys and defaults match getSortOrder in AbstractAlbumArtistFragment, so the
			// dialog opens on the position that getSortOrder will read.
			PrefDialog prefDialog = PrefDialog.newInstance(prefs.getInt("sort" + orderBy + "_pos", defOrder), sortArray,
					getString(R.string.sort), "sort" + orderBy,
					getString(R.string.reverse_order));
			prefDialog.show(getFragmentManager(), "PrefDialog");
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onRefreshStarted(View view) {
		if (!TaskFlags.running) {
			MainActivity mainActivity = getMainActivity();
			mainActivity.refreshLibrary();
		}
	}

	protected void stopLoading() {
		emptyView.showEmpty();
		if (null != pullToRefreshLayout)
			getMainActivity().setPullToRefresh(this, pullToRefreshLayout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SharedPreferences prefs = SettingsFragment.getPreferences(getActivity());
		filenameList = prefs.getBoolean("filenamelist", false);
		// Dialogs restored by the FragmentManager get their listeners attached again here, so
		// confirming a delete or editing tags after recreation still reaches this fragment.
		if (savedInstanceState != null) {
			InfoDialog infoDialog = (InfoDialog) getFragmentManager().findFragmentByTag("InfoDialog");
			if (infoDialog != null)
				infoDialog.setListener(this);
			SureDialog sureDialog = (SureDialog) getFragmentManager().findFragmentByTag("SureDialog");
			if (sureDialog != null)
				sureDialog.setListener(new DeleteConfirmListener() {
					@Override
					public void onDeleteConfirmed(int index) {
						deleteTrack(index);
					}
				});
		} else if(PlayingService.playlist == null || PlayingService.playlist.size() == 0){
			PlayingService.setPlaylist(adapter.items, 0);
			MainActivity mainActivity = getMainActivity();
			mainActivity.player.startPlayback(adapter.items, 0, getPlayMenuId(), false);
		}
		if(!DownloadPathUtils.isStorageAvailable())
			getPreviewTracks();
	}

	@Override
	public void onUserVisibilityChanged(boolean isVisisble) {
		if(isLoading())
			return;
		if (isVisisble) {
			// Notify list adapter about dataset changes
			adapter.notifyDataSetChanged();
		} else {
			if(!DownloadPathUtils.isStorageAvailable())
				getPreviewTracks();
			else {
				emptyView.hide();
				adapter.setSelectionMode(false);
			}
			MainActivity activity = getMainActivity();
			// The full list is reloaded for this list type, title and path, then becomes
			// originalList, which onSearchQuery filters into the adapter.
			ArrayList<Audio> allFiles = PlaylistUtils.loadList(listType, activity, title, path);
			if(PlayingService.playlist == null || PlayingService.playlist.size() == 0) {
				originalList = allFiles;
				refreshAdapter();
				// A null playlist goes through activity.playList, while an existing but empty one
				// is replaced in place with setPlaylist.
				if(PlayingService.playlist == null)
					activity.playList(allFiles, 0);
				else
					PlayingService.setPlaylist(allFiles, 0);
				activity.player.startPlayback(allFiles, 0, getPlayMenuId(), false);
				onSearchQuery(getSearchQuery());
				startListAnimation();
			} else {
				// This is compared before originalList is replaced and the query reapplied, so it
				// reflects the list as it was shown before the reload.
				boolean sameList = PlaylistUtils.isSameList(adapter.items, PlayingService.playlist);
				originalList = allFiles;
				onSearchQuery(getSearchQuery());
				startListAnimation();
				int position = activity.player.getCurrentIndex();
				if (sameList && PlayingService.playlist.size() > position) {
					Audio currentTrack = (Audio) PlayingService.playlist.get(position);
					int c = adapter.items.size();
					// Falls back to the first track when the current one is not in the list
					int newPosition = 0;
					for (int pos = 0; pos < c; pos++) {
						// Example: the current playlist track is at position 5 and, after
						// filtering, appears at adapter index 2, so it is marked current and
						// playback is re-pointed to index 2.
						if (currentTrack.equals(adapter.getItemAt(pos))) {
							adapter.setCurrentPath(currentTrack.getPath(), pos);
							newPosition = pos;
							break;
						}
					}
					if (c > 0) {
						// The comparison is repeated after filtering because the adapter items may
						// now differ from the service playlist, and the result tells startPlayback
						// whether the list changed.
						boolean isSameList = sameList && PlaylistUtils.isSameList(adapter.items, PlayingService.playlist);
						PlayingService.setPlaylist(adapter.items, newPosition);
						activity.player.startPlayback(adapter.items, newPosition, getPlayMenuId(), isSameList);
					}
				}
			}
			// The reloaded list is kept in the arguments so onCreate restores it as originalList
			// when the fragment is recreated.
			Bundle args = getArguments();
			if (null != args)
				args.putParcelableArrayList("tracks", allFiles);
			else {
				args = new Bundle();
				args.putParcelableArrayList("tracks", allFiles);
				setArguments(args);
			}
		}
	}
}
