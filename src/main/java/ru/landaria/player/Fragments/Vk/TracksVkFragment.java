/*
 * A VK track list screen. For the four saved-list types, drag and drop reorders tracks locally.
 * The move is made as a chain of adjacent swaps, each applied to the adapter list and to the
 * cached order through swapCachedVk, all inside one database transaction. If the same list is
 * playing, the player gets the reordered list and the playing track's new index. Other list types
 * defer to the parent.
 */
package ru.landaria.player.Fragments.Vk;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.VkStateData;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.adapters.TrackAdapter;
import ru.landaria.player.utils.PlayerUtils;

public class TracksVkFragment extends AbsTracksVkFragment {

    public static TracksVkFragment newInstance(ArrayList devices, VkStateData state) {
        return newInstance(state);
    }

	public static TracksVkFragment newInstance(VkStateData state) {
		final TracksVkFragment df = new TracksVkFragment();

		Bundle b = new Bundle();
		b.putParcelable("extra.state", state);
		df.setArguments(b);
		return df;
	}

	@Override
	public void drop(int from, int to) {
		// Only saved lists are reordered here. Each step swaps neighbours, so moving from 5 to 2
		// swaps 5 with 4, 4 with 3, then 3 with 2. The track ends at 2, and the old rows 2 to 4
		// shift down one.
		if (((VkStateData) stateData).list == ItemList.SavedVk
				|| ((VkStateData) stateData).list == ItemList.FriendsSavedVk
				|| ((VkStateData) stateData).list == ItemList.GroupsSavedVk
				|| ((VkStateData) stateData).list == ItemList.MySavedVk) {

			final MainActivity sa = getMainActivity();
			// Index the playing track gets after the move, only when this list is the one being played
            final int oldIndex = PlayerUtils.areListsEqual(PlayingService.playlist, ((TrackAdapter) listSource).items) ? computeMovedPlayingIndex(from, to) : -1;
			PlayerDatabase db = PlayerDatabase.getInstance();
			db.database.beginTransactionNonExclusive();
			try {
			if (from > to) {
				while (from > to) {
					swapTracks(from, from - 1, db);
					from--;
				}
			} else if (to > from) {
				while (from < to) {
					swapTracks(from, from + 1, db);
					from++;
				}
			} else {
				// An equal from and to throws before setTransactionSuccessful, so endTransaction
				// rolls back.
				throw new IllegalArgumentException("from " + from + " cannot be equal to " + to);
			}
			db.database.setTransactionSuccessful();
			} finally {
				db.database.endTransaction();
			}
			// The playing list is replaced with the reordered rows. The stored "index" preference
			// is written only when the new index differs from the service's current one.
			if (oldIndex >= 0) {
				PlayingService.setPlaylist(((TrackAdapter) listSource).items, oldIndex);
				sa.playbackFragment.scrollToTrack(oldIndex);
				if (oldIndex != PlayingService.currentIndex)
					App.getPreferences().edit().putInt("index", oldIndex).apply();
			}
			listSource.notifyDataSetChanged();
		} else
			super.drop(from, to);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Swaps two adjacent rows in the adapter list and in the cached order, using the same database
	 * transaction as the caller.
	 */
	private void swapTracks(int from, int to, PlayerDatabase db) {
		final Audio a1 = (Audio) ((TrackAdapter) listSource).getItemAt(from);
		final Audio a2 = (Audio) ((TrackAdapter) listSource).getItemAt(to);
		((TrackAdapter) listSource).items.set(from, a2);
		((TrackAdapter) listSource).items.set(to, a1);
		db.swapCachedVk(a1, a2);
	}
}
