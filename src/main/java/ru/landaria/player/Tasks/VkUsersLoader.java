/*
 * Loads the current account's friends from a local object file store or the VK API, saving every
 * API result back to the store; call() and execute() both pass the constructor's flag to the
 * static loadUsers.
 */
package ru.landaria.player.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONException;

import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Datas.vk.User;
import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.Helpers.ObjectFileStore;

public class VkUsersLoader implements Callable {
    private final boolean useCache;

    @Override
    public Object call() throws IOException, JSONException {
        return execute();
    }

    public VkUsersLoader(boolean useCache) {
        this.useCache = useCache;
    }

    public static ArrayList loadUsers(boolean useCache) throws IOException, JSONException {
        ArrayList users;
        if (useCache) {
            users = new ObjectFileStore(User.class).load();
            // A null or empty stored list counts as a miss, so an account whose API result is
            // empty goes to the network on every cached load.
            if (users == null || users.size() == 0) {
                users = VkApi.getInstance().getFriends(VkAccount.getInstance().userId);
                new ObjectFileStore(User.class).save(users);
            }
        } else {
            // With caching off the store is not read but still overwritten, so later cached loads
            // see this list.
            users = VkApi.getInstance().getFriends(VkAccount.getInstance().userId);
            new ObjectFileStore(User.class).save(users);
        }
        return users;
    }

    public ArrayList execute() throws IOException, JSONException {
        return loadUsers(useCache);
    }
}
