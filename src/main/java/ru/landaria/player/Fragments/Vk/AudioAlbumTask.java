/*
 * Runs the VK API reorderAudio call off the UI thread with three Long ids. An I/O or JSON failure
 * goes to handleError, and the task then returns false.
 */
package ru.landaria.player.Fragments.Vk;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;

import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Tasks.ContextTask;

class AudioAlbumTask extends ContextTask {

	public AudioAlbumTask(Context c) {
		super(c);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Every param must be a Long, or the copy into Long[] throws. At least three are needed,
		// because ids[0] to ids[2] are read.
		return addAudioToAlbum(Arrays.copyOf(params, params.length, Long[].class));
	}

	protected Boolean addAudioToAlbum(Long... ids) {
		try {
			return VkApi.getInstance().reorderAudio(ids[0], ids[1], ids[2]);
		} catch (IOException | JSONException e) {
			handleError(e);
			return false;
		}
	}
}
