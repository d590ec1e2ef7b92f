/*
 * Edits an album's title off the UI thread and returns the API result; any I/O or JSON failure is
 * passed to handleError and the task reports false.
 */
package ru.landaria.player.Fragments.Vk;

import android.app.Activity;

import java.io.IOException;

import org.json.JSONException;

import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Tasks.ContextTask;

class ApiCallTask extends ContextTask {

    public ApiCallTask(Activity context) {
        super(context);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return requestByKey(params);
    }

    /**
     * Expects data[0] to be a String title and data[1] a Long album id. Any other types throw
     * ClassCastException before the request is made.
     */
    protected Boolean requestByKey(Object... data) {
        try{
            String title = (String)data[0];
            long playlistId = ((Long)data[1]).longValue();
            return VkApi.getInstance().editAlbum(title, playlistId);
        } catch (IOException | JSONException e){
            handleError(e);
            return false;
        }
    }
}
