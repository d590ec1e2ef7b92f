/*
 * Background ContextTask whose process step returns what VkApi.getInstance().getUserProfile()
 * gives, passing on IOException or JSONException.
 */
package ru.landaria.player.Fragments;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Datas.vk.UserCredentialsData;
import ru.landaria.player.Tasks.ContextTask;

class UserCredentialsTask extends ContextTask {
    private final long userId;

    public UserCredentialsTask(final Context context, final long userId) {
        super(context);
        this.userId = userId;
    }

    @Override
    protected Object process(Object[] params) throws IOException, JSONException {
        return loadCredentials(params);
    }

    /**
     * Subclasses can override this to load the data differently, since process returns whatever
     * this method returns.
     */
    protected UserCredentialsData loadCredentials(final Object... params)
            throws IOException, JSONException {
        return VkApi.getInstance().getUserProfile();
    }
}
