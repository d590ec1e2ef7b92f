/*
 * Explains why a runtime permission is needed before the system prompt is requested, keyed by the
 * request code 23, 147 or 170 stored in the arguments. The dialog cannot be cancelled by back or
 * an outside touch, so the user must press one of its two buttons. Ok clears the cancel listener
 * and requests READ_PHONE_STATE for 23, or WRITE_EXTERNAL_STORAGE for 147 and 170. No dismisses,
 * which fires the cancel listener from onDismiss, and for 147 or 170 also finishes the host
 * activity.
 */
package ru.landaria.player.Dialogs;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.R;

public class PermissionDialog extends AbsThemedDialog implements View.OnClickListener {
    private int requestCode;
    private DialogInterface.OnCancelListener cancelListener;

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public static PermissionDialog newInstance(int requestCode) {
        PermissionDialog dialog = new PermissionDialog();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_permission;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both calls block dismissal by touch and by back, leaving the buttons as the only exits.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        requestCode = getArguments().getInt("requestCode");
        TextView text = (TextView) view.findViewById(R.id.textSubTitle);
        // Codes 147 and 170 share the write-permission text; any other code keeps the layout's own
        // text.
        switch (requestCode) {
            case 23:
                text.setText(R.string.permission_read_phone);
                break;
            case 147:
            case 170:
                text.setText(R.string.permission_text_write);
                break;
        }

        view.findViewById(R.id.buttonOk).setOnClickListener(this);
        view.findViewById(R.id.buttonNo).setOnClickListener(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        AppLog.logInfo("on dismiss call, onCancelListener = " + cancelListener + " adsasd");
        // Every dismissal, including the one after No, reaches the cancel listener unless Ok has
        // cleared it first.
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.buttonNo:
                dismiss();
                switch (requestCode) {
                    case 147:
                    case 170:
                        getLandariaActivity().finish();
                        break;
                }
                break;
            case R.id.buttonOk:
                // Cleared before dismiss, so accepting is not reported as a cancellation through
                // onDismiss.
                cancelListener = null;
                dismiss();
                switch (requestCode) {
                    case 23:
                        // The same request code is passed to the system, so the permission result
                        // can be matched to the code this dialog was shown for.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 23);
                        break;
                    case 147:
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 147);
                        break;
                    case 170:
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 170);
                        break;
                }
                break;
        }
    }
}
