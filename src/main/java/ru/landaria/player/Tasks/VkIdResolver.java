package ru.landaria.player.Tasks;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

import ru.landaria.player.Apis.VkApi;

public class VkIdResolver extends ContextTask {
    @Override
    protected Object process(Object[] params) throws IOException, JSONException {
        // Params must be a String[] or the cast fails.
        return resolveId((String[]) params);
    }

    public VkIdResolver(Context context) {
        super(context);
    }

    /**
     * Only names[0], the new album's title, is used; an empty array throws ArrayIndexOutOfBoundsException.
     */
    protected Long resolveId(String... names) throws IOException, JSONException {
        return VkApi.getInstance().addAlbum(names[0]);
    }
}
