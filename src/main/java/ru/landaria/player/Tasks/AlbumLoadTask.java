/*
 * Loads a user's audio album list, either from the AudioAlbum file cache or from VkApi with a
 * limit of 100, and can write a fetched list back to the cache. The constructor captures the four
 * flags so that call(), for use with an executor, runs the same static loadAlbums.
 */
package ru.landaria.player.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONException;

import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Datas.vk.AudioAlbum;
import ru.landaria.player.Helpers.ObjectFileStore;

public class AlbumLoadTask implements Callable {

    private final boolean useCache;
    private final long ownerId;
    private final boolean extended;
    private final boolean saveToCache;

    public AlbumLoadTask(boolean useCache, long ownerId, boolean extended, boolean saveToCache) {

        this.useCache = useCache;
        this.ownerId = ownerId;
        this.extended = extended;

        this.saveToCache = saveToCache;
    }


    /**
     * A cached list is returned as is, with no network call; only a null load from the store
     * triggers a fetch. With useCache false the API is always queried. Fetch errors propagate as
     * IOException or JSONException before anything is saved.
     */
    public static ArrayList loadAlbums(boolean useCache, long ownerId, boolean extended, boolean saveToCache) throws IOException, JSONException {
        ArrayList albums;
        if (useCache) {
            albums = new ObjectFileStore(AudioAlbum.class).load();
            if (albums == null) {
                albums = VkApi.getInstance().getAudioAlbums(ownerId, 100, extended);
                if (saveToCache) {
                    new ObjectFileStore(AudioAlbum.class).save(albums);
                }
            }
        } else {
            albums = VkApi.getInstance().getAudioAlbums(ownerId, 100, extended);
            if (saveToCache) {
                new ObjectFileStore(AudioAlbum.class).save(albums);
            }
        }
        return albums;
    }

    public ArrayList fetchAlbums() throws IOException, JSONException {
        ArrayList albums = loadAlbums(useCache, ownerId, extended, saveToCache);

        return albums;
    }

    @Override
    public Object call() throws IOException, JSONException {
        return fetchAlbums();
    }
}
