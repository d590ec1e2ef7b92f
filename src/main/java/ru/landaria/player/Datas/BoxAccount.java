/*
 * Keeps one shared account record whose access token, user name and user id are loaded from
 * SecurePreferences when the class is first initialized. The save methods update the in-memory
 * fields, write them under the same keys the static block reads, and then ask LandariaBackupAgent
 * for a backup.
 */
package ru.landaria.player.Datas;

import android.content.Context;

import ru.landaria.player.Helpers.SecurePreferences;
import ru.landaria.player.Helpers.LandariaBackupAgent;

public class BoxAccount {

    /**
     * This is created eagerly in the static block, so every getInstance call returns the same
     * object.
     */
    private static final BoxAccount instance;

    static {
        instance = new BoxAccount();

        SecurePreferences securePreferences;
        securePreferences = SecurePreferences.getInstance();
        instance.accessToken = securePreferences.getString("box_access_token");
        instance.userName = securePreferences.getString("box_user_name");
        instance.userId = securePreferences.getString("box_user_id");
    }

    public String userName;

    public String accessToken;

    public String userId;

    private BoxAccount() {
    }

    public boolean hasAccessToken() {
        // False for null, empty or whitespace-only tokens: "  " trims to length 0.
        return accessToken != null && accessToken.trim().length() != 0;
    }


    public static BoxAccount getInstance() {
        return instance;
    }

    /**
     * The context is used only for the backup request, and the access token is left unchanged.
     */
    public void saveUser(String userName, String userId, Context context) {
        this.userName = userName;
        this.userId = userId;
        SecurePreferences securePreferences;
        securePreferences = SecurePreferences.getInstance();
        securePreferences.putString("box_user_name", userName);
        securePreferences.putString("box_user_id", userId);
        LandariaBackupAgent.requestBackup(context);
    }
    public void saveAccessToken(Context context, String accessToken) {
        this.accessToken = accessToken;
        SecurePreferences.getInstance().putString("box_access_token", accessToken);
        LandariaBackupAgent.requestBackup(context);
    }
}
