/*
 * Asks the user a yes/no question before VK sign-in and passes the answer to the activity's menu
 * fragment. The factory also records in preferences that the dialog was offered, and wasShown
 * reads that flag back.
 */
package ru.landaria.player.Dialogs;

import android.os.Bundle;
import android.view.View;

import ru.landaria.player.App;
import ru.landaria.player.R;

public class ReauthNativeDialog extends AbsThemedDialog implements View.OnClickListener{
    boolean useUsualLoginOnNo;

    public static ReauthNativeDialog newInstance(boolean useUsualLoginOnNo){
        ReauthNativeDialog dialog = new ReauthNativeDialog();
        Bundle b = new Bundle();
        b.putBoolean("use_usual_login_on_no", useUsualLoginOnNo);
        dialog.setArguments(b);
        // The flag is set when the instance is built, not when it is displayed, so wasShown
        // returns true even if the dialog is never put on screen.
        App.getPreferences().edit().putBoolean("reauth_native_dialog_shown", true).apply();
        return dialog;
    }

    public static boolean wasShown(){
        return App.getPreferences().getBoolean("reauth_native_dialog_shown", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useUsualLoginOnNo = getArguments().getBoolean("use_usual_login_on_no");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.buttonSure).setOnClickListener(this);
        View buttonNo = view.findViewById(R.id.buttonNo);
        // When the flag is false, buttonNo gets no listener and is hidden with INVISIBLE, which
        // keeps its space in the layout, so only buttonSure can reach onClick.
        if (useUsualLoginOnNo)
            buttonNo.setOnClickListener(this);
        else
            buttonNo.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_reauth_native;
    }

    @Override
    public void onClick(View v) {
        // The argument is true for buttonSure and false for buttonNo.
        getLandariaActivity().menuFragment.startVkAuth(v.getId() == R.id.buttonSure);
        dismissAllowingStateLoss();
    }
}
