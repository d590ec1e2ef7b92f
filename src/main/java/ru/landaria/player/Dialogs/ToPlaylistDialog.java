/*
 * Lets the user put a held list of tracks into a local playlist, optionally leaving one playlist
 * out of the choices. Unlike the Dropbox variant, the write runs on the UI thread and the dialog
 * closes right after it. When the phone section is showing the chosen playlist, the playing list
 * is reloaded from the database so that it matches.
 */
package ru.landaria.player.Dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.Services.PlayingService;

public class ToPlaylistDialog extends AbsToPlaylistDialog {
	private ArtistNamesAdapter adapter;
	private PlaylistDatabase playlistStore;
	
	public static ToPlaylistDialog newInstance(ArrayList playlist) {
		ToPlaylistDialog ftpl = new ToPlaylistDialog();
		ftpl.setArguments(new Bundle());
		ftpl.playlists = playlist;
		return ftpl;
	}
	
	public static ToPlaylistDialog newInstanceHiding(ArrayList playlist, String name) {
		ToPlaylistDialog dialog = newInstance(playlist);
		// The name to leave out is stored under "hidePls" and read back in onViewCreated.
		dialog.getArguments().putString("hidePls", name);
		return dialog;
	}
	
	@Override
	protected boolean canRefresh() {
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		playlistStore = PlaylistDatabase.getInstance();

		String hide = getArguments().getString("hidePls");
		// With no name to hide, null is passed to getPlaylistNamesExcept.
		String[] hidePls = hide == null ? null : new String[] { hide };
		String[] names = playlistStore.getPlaylistNamesExcept(hidePls);
		if (playlists != null) {
			adapter = new ArtistNamesAdapter(getActivity(), names);
			updateCountText();
			listView.setAdapter(adapter);
		}
	}

	@Override
	public int ensureErrorView() {
		return adapter.items.length;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		MainActivity activity = (MainActivity) getActivity();
		final String name = adapter.items[position];
		playlistStore.replaceTracks(playlists, name, false);
		if (ListSection.loadCurrent() == ListSection.PHONE &&
				PhoneStateData.loadItem() == ItemList.Playlist &&
				name.equals(PhoneStateData.loadTitle())) {
			// The reloaded tracks keep the current playing index.
			PlayingService.setPlaylist(playlistStore.getPlaylistTracks(name), PlayingService.getCurrentIndex());
			activity.refreshList();
		}
		dismissAllowingStateLoss();
	}

	@Override
	public boolean nameExists(String name) {
		return playlistStore.playlistExists(name);
	}

	@Override
	public void onSelected(String title) {
		playlistStore.addPlaylist(title);
		adapter.setItems(playlistStore.getPlaylistNames());
		updateCountText();
		// The new playlist is filled through the same click path, using the last row of the
		// refreshed list.
		onItemClick(null, null, adapter.getCount() - 1, 0);
	}
}
