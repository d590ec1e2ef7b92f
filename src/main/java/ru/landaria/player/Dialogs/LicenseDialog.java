/*
 * Shows either the privacy policy or the license text from a raw resource, chosen by the type
 * argument. readRawResource loads the whole resource into a string.
 */
package ru.landaria.player.Dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.landaria.player.R;

public class LicenseDialog extends AbsThemedDialog {
    public static LicenseDialog newInstance(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);//0 - policy, 1 - license
        LicenseDialog licenseDialog = new LicenseDialog();
        licenseDialog.setArguments(bundle);
        return licenseDialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_license;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView licenseText = (TextView) view.findViewById(R.id.textLicense);
        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        // Any type other than 1 falls through to the policy.
        if (getArguments().getInt("type") == 1) {
            licenseText.setText(readRawResource(getActivity(), R.raw.license));
            textTitle.setText(R.string.Licenses);
        } else {
            licenseText.setText(readRawResource(getActivity(), R.raw.policy));
            textTitle.setText(R.string.privacy);
        }
    }

    /**
     * Reads the stream one byte at a time into memory and then converts it with the platform
     * default charset. It returns null if reading fails.
     */
    public static String readRawResource(Context context, int resId) {
        InputStream inputStream = context.getResources().openRawResource(resId);
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        String html = null;
        try {
            int i = inputStream.read();
            while (i != -1) {
                byteArrayOS.write(i);
                i = inputStream.read();
            }

            inputStream.close();
        } catch (IOException e) {
            return null;
        }
        html = byteArrayOS.toString();
        return html;
    }
}
