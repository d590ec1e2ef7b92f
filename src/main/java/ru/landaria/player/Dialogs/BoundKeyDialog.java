package ru.landaria.player.Dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Datas.enums.ResolvedLicense;
import ru.landaria.player.Helpers.SecurePreferences;
import ru.landaria.player.Helpers.LandariaBackupAgent;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.ContextTask;
import ru.landaria.player.Tasks.TaskListener;
import ru.landaria.player.utils.ToastUtils;

/**
 * Binds the activation key to a Google or VK account
 */
public class BoundKeyDialog extends BaseBoundKeyDialog {

    public static BoundKeyDialog newInstance(boolean bindElseAlready) {
        final BoundKeyDialog dialog = new BoundKeyDialog();
        final Bundle args = new Bundle();
        args.putBoolean("bindElseAlready", bindElseAlready);
        dialog.g(args);
        return dialog;
    }

    @Override
    protected void runBindTask(TaskListener listener, String oldCode, String current, String authCode) {
        final ContextTask<String, Void, Boolean> bindTask = new BindCodeTask(l());
        bindTask.setCallback(listener);
        bindTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oldCode, current, authCode);
    }

    @Override
    protected String getStoredCode() {
        return SecurePreferences.getInstance().getString("code");
    }

    @Override
    protected void onUnlocked() {
        final AbsMainActivity activity = (AbsMainActivity) l();
        activity.onLicenseResolved(ResolvedLicense.Unlocked, false);
        final SecurePreferences prefs = SecurePreferences.getInstance();
        prefs.putString("promo", "");
        prefs.putString("bind", authCode);
        prefs.putString("from", "purchase");
        LandariaBackupAgent.requestBackup(activity);
        ToastUtils.showShortRes(R.string.successfully);
        b();
        // dismiss the activation code dialog if it is shown
        final DialogFragment fragment = (DialogFragment) activity.f().a(ActivationCodeDialog.class.getSimpleName());
        if (fragment != null)
            fragment.b();
        // also dismiss the buy dialog if it is shown
        final BuyDialog dialog = (BuyDialog) activity.f().a(BuyDialog.class.getSimpleName());
        if (dialog != null) {
            dialog.trialOver = false;
            dialog.b();
        }
    }

    @Override
    protected void onBound() {
        b();
        ToastUtils.showShort(c(R.string.successfully));
    }

}
