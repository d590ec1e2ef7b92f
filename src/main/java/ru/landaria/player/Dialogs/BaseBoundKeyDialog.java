/*
 * Binds a key to an account, or signs in with an already bound account, from a dialog with Google
 * and VK buttons. A button click yields an account identifier, either from the Google account
 * picker result or from the logged-in VK account. That identifier goes through startBinding, which
 * shows the pull-to-refresh spinner and hands it to the subclass's runBindTask. The task reports
 * back through onResult or onMessage, which clear the inProgress flag and stop the spinner.
 * Success ends in onBound or onUnlocked.
 */
package ru.landaria.player.Dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;

import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.TaskListener;
import ru.landaria.player.utils.ToastUtils;

public abstract class BaseBoundKeyDialog extends AbsThemedDialog implements View.OnClickListener, TaskListener {
    protected uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher refreshAttacher;
    /**
     * Read from the "bindElseAlready" argument. When true, the stored code is sent and success
     * calls onBound. When false, no stored code is sent and success calls onUnlocked.
     */
    protected boolean bindElseAlready;
    /**
     * Set by startBinding and cleared by onMessage and onBindResult, so only one bind task runs at
     * a time and clicks are ignored meanwhile.
     */
    protected boolean inProgress;
    protected String authCode;

    @Override
    public void onResult(Object result) {
        // The bind task must deliver a Boolean or null; any other type fails this cast.
        onBindResult((Boolean) result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        bindElseAlready = args.getBoolean("bindElseAlready");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null listener means the pull-to-refresh bar serves only as a progress indicator driven
        // by setRefreshing.
        refreshAttacher = attachPullToRefresh(view, (uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener) null);
        view.findViewById(R.id.linearGoogle).setOnClickListener(this);
        view.findViewById(R.id.linearVk).setOnClickListener(this);
        final TextView textBound = (TextView) view.findViewById(R.id.textBound);
        if (bindElseAlready)
            textBound.setText(getString(R.string.bind_for_sec));
        else
            textBound.setText(getString(R.string.sign_in_bound));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 423 is the request code of the account picker
        if (requestCode == 423 && resultCode == Activity.RESULT_OK)
            startBinding("" + data.getStringExtra("authAccount"));
    }

    @Override
    public void onClick(View v) {
        if (inProgress)
            return;
        switch (v.getId()) {
            case R.id.linearGoogle:
                try {
                    // The empty type array passes no account-type filter to the picker. The same
                    // request code is checked in onActivityResult.
                    Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{}, false, null, null, null, null);
                    startActivityForResult(intent, 423);
                } catch (ActivityNotFoundException e) {
                    ToastUtils.showShort(getString(R.string.error) + ": " + e.getMessage());
                }
                break;
            case R.id.linearVk:
                final VkAccount vkAccount = VkAccount.getInstance();
                // A logged-in VK account supplies its user id as the auth code. Otherwise the menu
                // fragment starts the native VK login and no binding starts here.
                if (vkAccount.isLoggedIn())
                    startBinding("" + vkAccount.userId);
                else
                    getLandariaActivity().menuFragment.loginVkNative();
                break;
            default:
                break;
        }
    }

    /**
     * Run code bind thread
     *
     * @param id user identifier
     */
    public void bindWithId(long id) {
        // Lets outside code, for example a VK login callback, start binding with a numeric id. It
        // passes through the same inProgress guard.
        startBinding("" + id);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_bound_key;
    }

    @Override
    public void onMessage(String message) {
        // The flag is cleared before the availability check, so a later attempt can still start
        // even when the dialog has been removed.
        inProgress = false;
        if (isUnavailable())
            return;
        ToastUtils.showShort(getString(R.string.error) + ": " + message);
        refreshAttacher.setRefreshing(false);
    }

    public void onBindResult(Boolean result) {
        inProgress = false;
        if (isUnavailable())
            return;
        refreshAttacher.setRefreshing(false);
        // A true result gives onBound or onUnlocked depending on the mode. In bind mode, any other
        // result shows the unknown error. In sign-in mode, null shows the unknown error and false
        // says the bound account is wrong.
        if (result != null && result) {
            if (bindElseAlready)
                onBound();
            else
                onUnlocked();
        } else if (bindElseAlready)
            ToastUtils.showShort(getString(R.string.error_unknown));
        else if (result == null)
            ToastUtils.showShort(getString(R.string.error_unknown));
        else
            ToastUtils.showShort(getString(R.string.error_bound_is_wrong));

    }

    private void startBinding(String authCode) {
        if (inProgress)
            return;
        inProgress = true;
        this.authCode = authCode;
        refreshAttacher.setRefreshing(true);
        // The device's ANDROID_ID is the "current" value given to the task alongside the auth
        // code.
        final String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        runBindTask(this, bindElseAlready ? getStoredCode() : null, android_id, authCode);
    }

    abstract protected void runBindTask(TaskListener listener, String oldCode, String current, String authCode);

    abstract protected String getStoredCode();

    abstract protected void onUnlocked();

    abstract protected void onBound();

}
