/*
 * Binds the activation key to an account, or unlocks the app with an already bound account. The
 * base dialog collects the account id. Here a BindCodeTask runs with the stored code, device id
 * and account id. On unlock, the license is resolved, the binding is saved to secure preferences
 * and backed up, and related purchase dialogs are closed.
 */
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

    /**
     * The flag picks bind mode (true) or sign-in/unlock mode (false) for BaseBoundKeyDialog.
     */
    public static BoundKeyDialog newInstance(boolean bindElseAlready) {
        final BoundKeyDialog dialog = new BoundKeyDialog();
        final Bundle args = new Bundle();
        args.putBoolean("bindElseAlready", bindElseAlready);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void runBindTask(TaskListener listener, String oldCode, String current, String authCode) {
        final ContextTask bindTask = new BindCodeTask(getActivity());
        bindTask.setCallback(listener);
        // The array order (old code, device id, auth code) is the order BindCodeTask receives its
        // parameters. It runs on the shared thread pool so it is not queued behind other serial
        // tasks.
        bindTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{oldCode, current, authCode});
    }

    @Override
    protected String getStoredCode() {
        // Read only in bind mode; sent as the old code.
        return SecurePreferences.getInstance().getString("code");
    }

    @Override
    protected void onUnlocked() {
        final AbsMainActivity activity = (AbsMainActivity) getActivity();
        activity.onLicenseResolved(ResolvedLicense.Unlocked, false);
        final SecurePreferences prefs = SecurePreferences.getInstance();
        // Saves the account used as "bind" and marks the source as "purchase" before requesting a
        // backup, so the backup holds the new state.
        prefs.putString("promo", "");
        prefs.putString("bind", authCode);
        prefs.putString("from", "purchase");
        LandariaBackupAgent.requestBackup(activity);
        ToastUtils.showShortRes(R.string.successfully);
        dismissAllowingStateLoss();
        // dismiss the activation code dialog if it is shown
        final DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ActivationCodeDialog.class.getSimpleName());
        if (fragment != null)
            fragment.dismissAllowingStateLoss();
        // also dismiss the buy dialog if it is shown
        final BuyDialog dialog = (BuyDialog) activity.getSupportFragmentManager().findFragmentByTag(BuyDialog.class.getSimpleName());
        if (dialog != null) {
            // trialOver is cleared before dismissing, so the BuyDialog's dismiss handling sees the
            // trial as no longer over.
            dialog.trialOver = false;
            dialog.dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onBound() {
        dismissAllowingStateLoss();
        ToastUtils.showShort(getString(R.string.successfully));
    }

}
