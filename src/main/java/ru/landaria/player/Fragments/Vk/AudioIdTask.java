package ru.landaria.player.Fragments.Vk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Tasks.ContextTask;

class AudioIdTask extends ContextTask {
    public AudioIdTask(Context context){
        super(context);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // params must really be a Long[] array; an Object[] holding Longs fails this cast.
        return requestByIds((Long[])params);
    }
    /**
     * Only id[0] is used, and an empty array throws.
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
