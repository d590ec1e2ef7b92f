/*
 * Activation dialog for the app licence. runCheck sends the code and the device's ANDROID_ID to
 * BindCodeTask. When the code is accepted, the host activity is told the licence is Unlocked, the
 * activation is stored through saveActivation, this dialog and any BuyDialog are closed and,
 * except for one literal code, the bound-key dialog opens.
 */
package ru.landaria.player.Dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Datas.enums.ResolvedLicense;
import ru.landaria.player.Helpers.SecurePreferences;
import ru.landaria.player.Helpers.LandariaBackupAgent;
import ru.landaria.player.Tasks.TaskListener;
import ru.landaria.player.utils.ToastUtils;

public class ActivationCodeDialog extends AbsActivationCodeDialog {


    /**
     * The source is attached through ThemeDialog.attachSource; AbsActivationCodeDialog.onCreate
     * reads it from the "source" argument.
     */
    public static ActivationCodeDialog newInstance(String source) {
        ActivationCodeDialog buyDialog = new ActivationCodeDialog();
        ThemeDialog.attachSource(source, buyDialog);
        return buyDialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        siteLink.setText(R.string.landaria_url);
    }

    /**
     * The unlocked state, the code and its origin are stored in SecurePreferences, then a backup
     * is requested through LandariaBackupAgent.
     */
    public static void saveActivation( Context context,String code) {
        SecurePreferences preferences = SecurePreferences.getInstance();
        preferences.put("promo", "ok");
        preferences.put("code", code);
        preferences.put("from", "purchase");
        LandariaBackupAgent.requestBackup(context);
    }

    @Override
    protected boolean shouldShowCodeError() {
        // A wrong code always reveals the device-changed link here.
        return true;
    }

    @Override
    protected void showBoundKeyDialog() {
        // showNow commits the fragment transaction at once instead of queuing it.
        BoundKeyDialog.newInstance(false).showNow(getActivity().getSupportFragmentManager(), "BoundKeyDialog");
    }

    @Override
    protected void runCheck(String code , TaskListener taskListener) {
        BindCodeTask s = new BindCodeTask(getActivity());
        s.setCallback(taskListener);
        // The task receives two parameters in this order: the code, then the ANDROID_ID.
        s.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{code, Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID)});

    }

    @Override
    protected String getSourceUrl() {
        return "musicapp.example/buy";
    }

    @Override
    protected String getUnlockerPackage() {
        return "ru.landaria.player_unlocker";
    }


    @Override
    protected void onCodeAccepted() {
        AbsMainActivity activity = getLandariaActivity();
        // The activity is captured first because the dialog dismisses itself below and the same
        // reference is used to show the next dialog.
        activity.onLicenseResolved(ResolvedLicense.Unlocked, false);
        saveActivation(activity, code);
        ToastUtils.showShortRes(R.string.successfully);
        dismissAllowingStateLoss();
        closeBuyDialog();
        // The bound-key dialog is skipped only when the code equals "appoftheday".
        if (!"appoftheday".equals(code))
            BoundKeyDialog.newInstance(true).show(activity.getSupportFragmentManager(), BoundKeyDialog.class.getSimpleName());
    }
}
