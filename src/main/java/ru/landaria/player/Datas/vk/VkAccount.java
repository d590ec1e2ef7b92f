/*
 * Process-wide singleton for VK login and profile data, loaded once at class initialization from
 * SecurePreferences. saveCredentials and updateProfile update the fields and storage together and
 * then request a backup. logout goes through saveCredentials with a zero id and null token and
 * secret, after which isLoggedIn is false.
 */
package ru.landaria.player.Datas.vk;

import android.content.Context;

import ru.landaria.player.Helpers.SecurePreferences;
import ru.landaria.player.Helpers.LandariaBackupAgent;

/**
 * Данные об авторизации в ВК
 */
public class VkAccount {

    /**
     * Created when the class loads, so SecurePreferences must be usable by the first getInstance
     * call.
     */
    private static final VkAccount instance = new VkAccount(SecurePreferences.getInstance());

    /**
     * Токен - специальный ключ, который позволяет делать запросы к api от имени пользователя
     */
    public String accessToken;

    /**
     * Секретный ключ - используется для подписи запросов к api
     */
    public String secret;


    public String userName;

    public long userId;

    public String birthday;

    public UserCredentialsData.Gender gender;


    private VkAccount(SecurePreferences prefs) {
        // These key names must match the ones written in updateProfile and saveCredentials.
        this.accessToken = prefs.getString("access_token_1");
        this.userName = prefs.getString("vk_user_name_1");
        this.userId = parseLongOrZero(prefs.getString("user_id_1"));
        this.birthday = prefs.getString("vk_user_birthday_1");
        // Gender is stored as an ordinal string. A missing or non-numeric value gives 0, which is
        // OTHER.
        this.gender = UserCredentialsData.Gender.values()[parseIntOrZero(prefs.getString("vk_user_gender_1"))];
        this.secret = prefs.getString("vk_secret_native_1");
    }

    /**
     * A null or non-numeric string gives 0 instead of an exception.
     */
    public static long parseLongOrZero(String string) {
        try {
            return string != null
                    ? Long.parseLong(string)
                    : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int parseIntOrZero(String string) {
        try {
            return string != null
                    ? Integer.parseInt(string)
                    : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static VkAccount getInstance() {
        return instance;
    }

    /**
     * Авторизован ли пользователь в ВК
     *
     * @return true если пользователь авторизован
     */
    public boolean isLoggedIn() {
        // A null, empty or whitespace-only token counts as logged out.
        return this.accessToken != null && this.accessToken.trim().length() != 0;
    }


    public void updateProfile(String userName, String birthday, UserCredentialsData.Gender gender, Context context) {
        this.userName = userName;
        this.birthday = birthday;
        this.gender = gender;

        SecurePreferences prefs = SecurePreferences.getInstance();
        prefs.putString("vk_user_name_1", userName);
        prefs.putString("vk_user_birthday_1", birthday);
        // Stores the ordinal that the constructor maps back through values().
        prefs.putString("vk_user_gender_1", Integer.toString(gender.ordinal()));


        LandariaBackupAgent.requestBackup(context);
    }

    public void logout(Context context) {
        // Stores userId as "0" and null for the token and secret.
        saveCredentials(context, 0, null, null);
    }

    public void saveCredentials(Context context, long userId, String accessToken, String secret) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.secret = secret;

        SecurePreferences prefs = SecurePreferences.getInstance();
        prefs.putString("access_token_1", accessToken);
        prefs.putString("user_id_1", String.valueOf(userId));
        prefs.putString("vk_secret_native_1", secret);


        LandariaBackupAgent.requestBackup(context);
    }
}
