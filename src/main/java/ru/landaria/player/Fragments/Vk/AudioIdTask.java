/*
 * Deletes an album by id off the UI thread and returns the API result; any I/O or JSON failure is
 * passed to handleError and the task reports false.
 */
package ru.landaria.player.Fragments.Vk;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;

import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Tasks.ContextTask;

class AudioIdTask extends ContextTask {
    public AudioIdTask(Context context){
        super(context);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // execute(Object...) hands the Longs over in an Object[]
        return requestByIds(Arrays.copyOf(params, params.length, Long[].class));
    }
    /**
     * Only id[0] is used, so extra ids are ignored and an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    protected Boolean requestByIds (Long... id) {
        try {
            return VkApi.getInstance().deleteAlbum(id[0]);
        } catch (IOException | JSONException e) {
            handleError(e);
            return false;
        }
    }
}
