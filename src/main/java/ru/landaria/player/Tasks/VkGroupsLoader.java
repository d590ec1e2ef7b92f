/*
 * Loads the current account's groups from a local object file store or the VK API, saving every
 * API result back to the store; call() and execute() both pass the constructor's flag to the
 * static loadGroups.
 */
package ru.landaria.player.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONException;

import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Datas.vk.Group;
import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.Helpers.ObjectFileStore;

public class VkGroupsLoader implements Callable {
    private final boolean useCache;

    @Override
    public Object call() throws IOException, JSONException {
        return execute();
    }

    public VkGroupsLoader(boolean useCache) {
        this.useCache = useCache;
    }

    public static ArrayList loadGroups(boolean useCache) throws IOException, JSONException {
        ArrayList groups;
        if (useCache) {
            groups = new ObjectFileStore(Group.class).load();
            // A null or empty stored list counts as a miss, so an account whose API result is
            // empty goes to the network on every cached load.
            if (groups == null || groups.size() == 0) {
                groups = VkApi.getInstance().getGroups(VkAccount.getInstance().userId, 1000);
                new ObjectFileStore(Group.class).save(groups);
            }
        } else {
            // With caching off the store is not read but still overwritten, so later cached loads
            // see this result.
            groups = VkApi.getInstance().getGroups(VkAccount.getInstance().userId, 1000);
            new ObjectFileStore(Group.class).save(groups);
        }
        return groups;
    }

    public ArrayList execute() throws IOException, JSONException {
        return loadGroups(useCache);
    }
}
