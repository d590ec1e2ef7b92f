/*
 * Lets the user add a held list of tracks to an existing or new Dropbox playlist stored in
 * PlayerDatabase. The names are loaded when the view is created. A click writes the tracks on a
 * pool thread, while the refresh indicator and WorkerThread.running mark the work as busy. If the
 * playlist on screen is the one written to, the tracks are also appended to the playing list and
 * the screen is refreshed.
 */
package ru.landaria.player.Dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Datas.states.DropboxStateData;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.WorkerThread;

public class ToDropBoxPlaylistDialog extends AbsToPlaylistDialog {
	private ArtistNamesAdapter adapter;
	
	@Override
	protected boolean canRefresh() {
		return false;
	}

	public static ToDropBoxPlaylistDialog newInstance(ArrayList playlists) {
		ToDropBoxPlaylistDialog dialog = new ToDropBoxPlaylistDialog();
		dialog.setArguments(new Bundle());
		dialog.playlists = playlists;
		return dialog;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String[] names = PlayerDatabase.getInstance().getDropboxPlaylistNames(true);
		adapter = new ArtistNamesAdapter(getActivity(), names);
		listView.setAdapter(adapter);
		
		updateCountText();
	}

	@Override
	public int ensureErrorView() {
		// Returns how many playlist names the adapter holds.
		return adapter.items.length;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		final MainActivity activity = (MainActivity) getActivity();
		// The name is read on the UI thread before the task starts and is passed as its only
		// parameter.
		final String name = adapter.items[position];

		new AsyncTask<String, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pullAttacher.setRefreshing(true);
				WorkerThread.running = true;
			}

			@Override
			protected Void doInBackground(String... params) {
				PlayerDatabase db = PlayerDatabase.getInstance();
				db.addToDropboxPlaylist(params[0], playlists);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// The busy flag is cleared even when the dialog is gone; nothing touches views then.
				WorkerThread.running = false;
				if (isUnavailable()) return;
				dismissAllowingStateLoss();
				// The live list is updated only when the Dropbox section is showing this very
				// playlist, matched by its stored path.
				if (ListSection.loadCurrent() == ListSection.DROPBOX &&
						PhoneStateData.loadItem() == ItemList.DropboxPlaylist &&
						name.equals(DropboxStateData.loadPath())) {
					PlayingService.playlist.addAll(playlists);
					activity.refreshList();
				}
				pullAttacher.setRefreshing(false);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
	}

	@Override
	public boolean nameExists(String name) {
		PlayerDatabase db = PlayerDatabase.getInstance();
		return db.hasDropboxPlaylist(name);
	}

	@Override
	public void onSelected(String title) {
		// After the playlist is created and the names are reloaded, the tracks are added to the
		// row at the last position of the refreshed list.
		PlayerDatabase.getInstance().addDropboxPlaylist(title);
		adapter.setItems(PlayerDatabase.getInstance().getDropboxPlaylistNames(true));
		updateCountText();
		onItemClick(null, null, adapter.getCount() - 1, 0);
	}
}
