/*
 * Offers a browser-based VK sign-in and records two user choices in preferences. The two check
 * boxes are kept consistent as they change, their states are written out when the dialog is
 * dismissed, and the confirm button closes the dialog and launches the browser auth activity for a
 * result. onDismiss reads both check box fields, so it relies on onViewCreated having set them.
 */
package ru.landaria.player.Dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ru.landaria.player.Activities.VkAuthBrowserActivity;
import ru.landaria.player.App;
import ru.landaria.player.R;

public class TryAuthDialog extends AbsThemedDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private CheckBox checkDontAsk;
    private CheckBox checkAlways;

    @Override
    public int getLayoutId() {
        return R.layout.dialog_try_auth;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkDontAsk = (CheckBox) view.findViewById(R.id.checkDontAsk);
        checkDontAsk.setOnCheckedChangeListener(this);
        checkAlways = (CheckBox) view.findViewById(R.id.checkAlways);
        checkAlways.setOnCheckedChangeListener(this);
        view.findViewById(R.id.buttonSure).setOnClickListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs on every dismissal, including the one from the confirm button, and commit
        // writes the values synchronously.
        App.getPreferences().edit().putBoolean("tryauthnoask", checkDontAsk.isChecked()).putBoolean("loginbrowser",
        checkAlways.isChecked()).commit();
    }

    @Override
    public void onClick(View v) {
        // The dialog is closed before the auth activity is launched; the dismissal path saves the
        // check box states.
        dismissAllowingStateLoss();
        Intent intent = new Intent(getActivity(), VkAuthBrowserActivity.class);
        // Request code 888 goes to getParentFragment() when it is non-null, otherwise to the host activity.
        if (getParentFragment() != null)
            getParentFragment().startActivityForResult(intent, 888);
        else
            getActivity().startActivityForResult(intent, 888);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // "Always use browser" implies "don't ask again", and unchecking the latter clears the former
        switch (compoundButton.getId()){
            case R.id.checkDontAsk:
                // Example: unchecking checkDontAsk while checkAlways is checked unchecks
                // checkAlways. That change calls this method again with b false for checkAlways,
                // which does nothing, so the two listeners cannot loop.
                if (!b)
                    checkAlways.setChecked(false);
                break;
            case R.id.checkAlways:
                if (b)
                    checkDontAsk.setChecked(true);
                break;
        }
    }
}
