package ru.landaria.player.Activities;

import android.app.Activity;
import android.content.Intent;

import ru.landaria.player.Datas.vk.TokenNative;
import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.Fragments.LoginListener;

/**
 * VK sign-in for a BaseActivity screen: startLogin opens VkAuthNativeActivity; the account it
 * gives back (through BaseActivity.onActivityResult) is saved and the listener hears of it.
 */
public class LoginHelper {
    private static final int REQUEST_LOGIN = 777;
    private final Activity activity;
    private LoginListener listener;

    LoginHelper(Activity activity) {
        this.activity = activity;
    }

    public void setLoginListener(LoginListener listener) {
        this.listener = listener;
    }

    public void startLogin() {
        activity.startActivityForResult(new Intent(activity, VkAuthNativeActivity.class), REQUEST_LOGIN);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_LOGIN || resultCode != Activity.RESULT_OK)
            return;
        TokenNative token = data.getParcelableExtra("ru.landaria.player.Activities.extra.token");
        if (token == null)
            return;
        VkAccount.getInstance().saveCredentials(activity, token.userId, token.accessToken, token.secret);
        if (listener != null)
            listener.onLoggedIn();
    }
}
