package ru.landaria.player.Datas.AppSettings;

import java.util.ArrayList;

import ru.landaria.player.Datas.states.AbsStateData;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Tasks.DropboxLoadTask;

/**
 * Stored items come from the Dropbox playlist "Current". When it is empty, the state's list is
 * loaded by its title.
 */
class CurrentListLoader extends BaseListLoader {

	public CurrentListLoader(AbsStateData data) {
		super(data);
	}

	@Override
	protected ArrayList loadTaskItems() {
		return DropboxLoadTask.loadList(data.list, data.title);
	}

	@Override
	ArrayList createItems() {
		return PlayerDatabase.getInstance().getDropboxPlaylistAudios("Current");
	}
}
