/*
 * Signs a user in with the login and password typed on this screen and, when VK asks for more,
 * sends the user to a second step. startAuth runs the login on a worker thread and finishes with
 * the token as the result. A VkApi validation-error callback opens either the code screen (request
 * 542) or the browser login (request 927). onActivityResult then either retries startAuth with the
 * returned code or passes the browser's result straight on.
 */
package ru.landaria.player.Activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;

import ru.landaria.player.Apis.ApiCallback;
import ru.landaria.player.Apis.Params;
import ru.landaria.player.Apis.ValidationErrorData;
import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Datas.vk.TokenNative;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.R;
import ru.landaria.player.utils.IntentUtils;
import ru.landaria.player.utils.ToastUtils;

/**
 * Login screen that signs in to VK with a login and password. It becomes a VkApi listener only
 * between onStart and onStop, and it returns the token to its caller under the
 * "ru.landaria.player.Activities.extra.token" extra.
 */
public class VkAuthNativeActivity extends BaseActivity implements View.OnClickListener, ApiCallback {
    EditText loginInput;
    EditText passwordInput;

    /**
     * Called with null for a first try, or with the code returned by the validation screen. The
     * non-cancelable dialog blocks further taps until the task reports back.
     */
    public void startAuth(final String captchaCode) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(null);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // The fields are read here on the main thread, before the worker starts, because views
        // must not be touched from doInBackground.
        final String login = loginInput.getText().toString();
        final String password = passwordInput.getText().toString();

        // The thread-pool executor lets this login run alongside other tasks instead of waiting in
        // AsyncTask's default serial queue.
        new AsyncTask<Void, Void, TokenNative>() {
            // Message of the last failure; it is written on the worker thread and read in
            // onTokenReceived.
            String lastError;

            @Override
            protected TokenNative doInBackground(Void... params) {
                return requestToken(params);
            }

            @Override
            protected void onPostExecute(TokenNative tokenNative) {
                onTokenReceived(tokenNative);
            }

            protected TokenNative requestToken(Void... params) {
                try {
                    return VkApi.getInstance().loginNative(login, password, captchaCode);
                } catch (JSONException | IOException e) {
                    AppLog.logError(e);
                    lastError = e.getMessage();
                }
                return null;
            }

            protected void onTokenReceived(TokenNative tokenNative) {
                super.onPostExecute(tokenNative);
                // Nothing is touched once the activity is destroyed, since the task can outlive
                // it.
                if (isDestroyed()) return;
                progressDialog.dismiss();
                // A failed login leaves the screen open so the user can edit the fields and retry;
                // the toast appears only when the exception carried a message.
                if (tokenNative == null) {
                    if (!TextUtils.isEmpty(lastError)) {
                        ToastUtils.showLong(lastError);
                    }
                    return;
                }

                setResult(RESULT_OK, new Intent().putExtra("ru.landaria.player.Activities.extra.token", tokenNative));
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        startAuth(null);

    }

    @Override
    public void onResult(long queueId, String method, Params params) {
        // Each VkApi callback below posts its UI work with runOnUiThread, so that work runs on the
        // main thread whichever thread VkApi uses.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VkAuthNativeActivity.this, getString(R.string.please_wait_captcha), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onValidationError(final ValidationErrorData errorData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 2fa_sms passes the phone number on to the code screen, and 2fa_app opens the
                // same screen without it; both use request 542. Any other type falls back to the
                // browser login with the error text.
                if ("2fa_sms".equals(errorData.validationType)) {
                    startActivityForResult(new Intent(VkAuthNativeActivity.this, VkValidationActivity.class).putExtra("number", errorData.phoneNumber), 542);
                } else if ("2fa_app".equals(errorData.validationType)) {
                    startActivityForResult(new Intent(VkAuthNativeActivity.this, VkValidationActivity.class), 542);
                } else {
                    startActivityForResult(new Intent(VkAuthNativeActivity.this, VkAuthBrowserActivity.class).putExtra("valid_error", errorData.validationError), 927);
                }
            }
        });
    }

    @Override
    public void onFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful browser login already carries the result intent, so it is forwarded
        // unchanged; a returned code restarts the login with that code. A cancelled result from
        // either screen leaves this screen open.
        if (requestCode == 927) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        } else if (requestCode == 542) {
            if (resultCode == RESULT_OK) {
                startAuth(data.getStringExtra("code"));
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window win = getWindow();
        // From API 21 the window draws its own system bar backgrounds with a transparent status
        // bar; on API 19 and 20 the status bar is made translucent instead.
        if (Build.VERSION.SDK_INT >= 19) {
            if (Build.VERSION.SDK_INT >= 21) {
                win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                win.setStatusBarColor(0x00000000);
            } else {
                win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        win.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.vk_native_auth_background)));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vk_native_auth);
        findViewById(R.id.vk_native_auth_login_btn).setOnClickListener(this);
        findViewById(R.id.vk_native_auth_forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.openUrl(VkAuthNativeActivity.this, "https://vk.com/restore", false);
            }
        });
        findViewById(R.id.vk_native_auth_signup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.openUrl(VkAuthNativeActivity.this, "https://vk.com/join", false);
            }
        });
        loginInput = (EditText) findViewById(R.id.vk_native_auth_login);
        passwordInput = (EditText) findViewById(R.id.vk_native_auth_pass);

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.hide();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        VkApi.getInstance().addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The screen stops while the code or browser screen is in front, so it receives no VkApi
        // callbacks until it is visible again.
        VkApi.getInstance().removeListener(this);
    }
}
