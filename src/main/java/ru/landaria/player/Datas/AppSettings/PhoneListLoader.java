/*
 * Local loader that starts from the current playlist in PlaylistDatabase. When that playlist is
 * empty it loads tracks for the state, which must then be a PhoneStateData.
 */
package ru.landaria.player.Datas.AppSettings;

import java.util.ArrayList;

import ru.landaria.player.Datas.states.AbsStateData;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.utils.PlayerUtils;

class PhoneListLoader extends BaseListLoader {
	public PhoneListLoader(AbsStateData data) {
		super(data);
	}

	@Override
	protected ArrayList loadTaskItems() {
		return PlayerUtils.loadTracks((PhoneStateData) data);
	}

	@Override
	ArrayList createItems() {
		return PlaylistDatabase.getInstance().getCurrentPlaylist();
	}
}
