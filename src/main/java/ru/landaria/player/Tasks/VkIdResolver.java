package ru.landaria.player.Tasks;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;

import ru.landaria.player.Apis.VkApi;

public class VkIdResolver extends ContextTask {
    @Override
    protected Object process(Object[] params) throws IOException, JSONException {
        // execute(Object...) hands the name over in an Object[]
        return resolveId(Arrays.copyOf(params, params.length, String[].class));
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
