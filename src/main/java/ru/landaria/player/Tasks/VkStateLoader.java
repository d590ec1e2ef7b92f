/*
 * Fetches the audio list a VkStateData describes, picking the API call or local database query by
 * its ItemList value, and falls back to earlier cached rows when that load fails. fetchItems loads
 * the list and then hands the result to saveToCache, which skips lists that isNetworkOnly reports.
 * loadWithFallback wraps fetchItems with the fallback, and call() runs it so the loader can go to
 * an executor. useCache, true by default, only decides whether a failure may be answered from the
 * cache.
 */
package ru.landaria.player.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONException;

import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.VkStateData;
import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.Helpers.PlayerDatabase;

public class VkStateLoader implements Callable {
    private final VkStateData stateData;
    private final boolean useCache;

    @Override
    public Object call() throws IOException, JSONException {
        return loadWithFallback();
    }

    public VkStateLoader(VkStateData stateData) {
        this(stateData, true);
    }

    public VkStateLoader(VkStateData stateData, boolean useCache) {
        this.stateData = stateData;
        this.useCache = useCache;
    }

    public static ArrayList fetchItems(VkStateData stateData) throws IOException, JSONException {
        ArrayList items = null;
        VkApi api = VkApi.getInstance();
        // An ItemList value with no case leaves items null; saveToCache skips null, so the caller
        // receives null.
        switch (stateData.list) {
            case MyMusicVk:
                items = api.getAudios(VkAccount.getInstance().userId, null, 6000, false);
                break;
            case GroupsMusicVk:
                // The last argument is true exactly in the three Groups cases and false elsewhere;
                // secondId is passed only for the playlist cases, null for whole music lists.
                items = api.getAudios(stateData.id, null, 6000, true);
                break;
            case MyPlaylistsVk:
                items = api.getAudios(VkAccount.getInstance().userId, stateData.secondId, 6000, false);
                break;
            case FriendsPlaylistVk:
                items = api.getAudios(stateData.id, stateData.secondId, 6000, false);
                break;
            case GroupsPlaylistsVk:
                items = api.getAudios(stateData.id, stateData.secondId, 6000, true);
                break;
            case PopularVk:
                items = api.getPopularAudios(stateData.id.intValue(), 1000);
                break;
            case FriendsMusicVk:
                items = api.getAudios(stateData.id, null, 6000, false);
                break;
            case SearchVk:
                items = api.searchAudio(stateData.search);
                break;
            case SavedVk:
                items = PlayerDatabase.getInstance().getAllCached();
                break;
            case MySavedVk:
                // The saved views query the database by ItemList ordinals, each grouping one
                // owner's music, wall and playlist lists; the Friends and Groups variants also
                // filter by the state's title.
                items = PlayerDatabase.getInstance().getCachedByTypes(new int[]{ItemList.MyMusicVk.ordinal(), ItemList.MyWallVk.ordinal(), ItemList.MyPlaylistsVk.ordinal()});
                break;
            case FriendsSavedVk:
                items = PlayerDatabase.getInstance().getCachedByTitleAndTypes(stateData.title, new int[]{ItemList.FriendsMusicVk.ordinal(), ItemList.FriendsWallVk.ordinal(), ItemList.FriendsPlaylistVk.ordinal()});
                break;
            case GroupsSavedVk:
                items = PlayerDatabase.getInstance().getCachedByTitleAndTypes(stateData.title, new int[]{ItemList.GroupsMusicVk.ordinal(), ItemList.GroupsWallVk.ordinal(), ItemList.GroupsPlaylistsVk.ordinal()});
                break;
            case MyWallVk:
                items = api.getWallAudios(VkAccount.getInstance().userId, false);
                break;
            case FriendsWallVk:
                items = api.getWallAudios(stateData.id.longValue(), false);
                break;
            case GroupsWallVk:
                items = api.getWallAudios(stateData.id.longValue(), true);
                break;
            case RecommendedVk:
                items = api.getRecommendations(1000, VkAccount.getInstance().userId);
                break;
            default:
                break;
        }
        // Saving runs after every branch, including the database-backed ones, so isNetworkOnly is
        // what keeps those and the search, recommended and popular results from being written.
        saveToCache(stateData.list, items, stateData.getTitle());
        return items;
    }

    // Lists whose results are not stored in the cache after loading
    public static boolean isNetworkOnly(ItemList list) {
        // The same test also chooses which fallback query loadWithFallback runs.
        return list.isSavedVk() || list == ItemList.SearchVk || list == ItemList.RecommendedVk || list == ItemList.PopularVk;
    }

    public ArrayList loadWithFallback() throws IOException, JSONException {
        ArrayList items;
        try {
            items = fetchItems(stateData);
        } catch (IOException | JSONException e) {
            // Without useCache the original exception propagates unchanged.
            if (!useCache) {
                throw e;
            }
            // Loading failed: fall back to the cached copy, rethrow if there is none
            if (isNetworkOnly(stateData.list)) {
                // Search and popular rows are narrowed by the state's title; other network-only
                // lists take every cached row of their type.
                if (stateData.list == ItemList.SearchVk || stateData.list == ItemList.PopularVk) {
                    items = PlayerDatabase.getInstance().getCachedByTitleAndTypes(stateData.getTitle(), new int[]{stateData.list.ordinal()});
                } else {
                    items = PlayerDatabase.getInstance().getCachedByTypes(new int[]{stateData.list.ordinal()});
                }
            } else {
                // Other lists read back the positions saveToCache stored for this list and title.
                items = PlayerDatabase.getInstance().getCachedSorted(stateData.list, stateData.getTitle());
            }
            // An empty fallback rethrows the original network or parse error, e.g. a failed search
            // with no cached rows for its title surfaces the IOException.
            if (items.size() <= 0) {
                throw e;
            }
        }
        return items;
    }

    private static void saveToCache(ItemList list, ArrayList items, String title) {
        // Null here means no case in fetchItems matched.
        if (items != null && !isNetworkOnly(list)) {
            PlayerDatabase.getInstance().saveCachedPositions(items, list, title);
        }
    }
}
