/*
 * Activation dialog for one theme, passed in as a Parcelable argument. runCheck sends the code,
 * the device's ANDROID_ID, the theme's display name and the stored "bind" value to
 * LandariaApi.checkLicenseTheme on a background task; an IOException counts as a wrong code. An
 * accepted code is stored under the theme's key, this dialog and any BuyDialog close,
 * ThemeBoundKeyDialog opens and the theme is applied through the activity's handler. A check error
 * marks the theme as not applied.
 */
package ru.landaria.player.Dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;

import java.io.IOException;

import org.json.JSONException;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Datas.ThemeData;
import ru.landaria.player.Helpers.SecurePreferences;
import ru.landaria.player.Apis.LandariaApi;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Tasks.ContextTask;
import ru.landaria.player.Tasks.TaskListener;

public class ActivationThemeDialog extends AbsActivationCodeDialog {

    /**
     * Read in onCreate; getUnlockerPackage, onCheckError and onCodeAccepted dereference it.
     */
    ThemeData theme;
    /**
     * Assigned in onViewCreated, so runCheck, onCheckError and onCodeAccepted depend on the view
     * having been created.
     */
    SecurePreferences securePreferences;



    public static ActivationThemeDialog newInstance(ThemeData themeData) {
        ActivationThemeDialog buyDialog = new ActivationThemeDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelable("theme", themeData);
        buyDialog.setArguments(arguments);
        return buyDialog;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theme = (ThemeData) getArguments().getParcelable("theme");

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        siteLink.setText(Html.fromHtml("<u>musicapp.example/themes</u>"));
        // The literal "landaria.ru" in the subtitle string becomes a link. Without it in the string
        // the text stays plain.
        subtitleView.setText(Html.fromHtml(getString(R.string.activation_code_subtitle).replace("landaria.ru","<a href=\"http://musicapp.example/themes\">musicapp.example/themes</a>")));
        subtitleView.setMovementMethod(LinkMovementMethod.getInstance());
        subtitleView.setHighlightColor(0);
        securePreferences = SecurePreferences.getInstance();
    }


    @Override
    protected boolean shouldShowCodeError() {
        // A wrong code never reveals the device-changed link for themes.
        return false;
    }

    @Override
    protected void onCheckError(String message) {
        super.onCheckError(message);
        // Runs after the base class has reset checking and the progress; the key is the theme id
        // plus "_theme_was_applied".
        securePreferences.put(theme.themeId+"_theme_was_applied","no");
    }

    @Override
    protected void showBoundKeyDialog() {
        ThemeBoundKeyDialog.newInstance(false, theme).show(getActivity().getSupportFragmentManager(), ThemeBoundKeyDialog.class.getSimpleName());
    }

    @Override
    protected void runCheck( final String code, TaskListener taskListener) {
        // Both values are read on the calling thread before the task starts and are captured by
        // the anonymous task.
        final String bind = securePreferences.getString("bind");
        final String androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        ContextTask contextTask = new ContextTask(getActivity()) {

            @Override
            protected Object doInBackground(Object[] objects) {
                // The parameter array is empty; checkThemeLicense ignores it and uses the captured
                // code, ANDROID_ID, theme and bind values.
                return checkThemeLicense((String[]) objects);
            }

            protected Boolean checkThemeLicense(String... params) {
                Boolean checkLicense;
                try {
                    checkLicense = LandariaApi.checkLicenseTheme(code, androidId, theme.displayName, bind);
                } catch (IOException e) {
                    AppLog.logError(e);
                    // A network failure is logged and reported as false, so the user sees the
                    // wrong-code toast rather than the error message.
                    checkLicense = false;
                }
                return checkLicense;
            }
        };
        contextTask.setCallback(taskListener);
        contextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);


    }

    @Override
    protected String getSourceUrl() {
        return "musicapp.example/themes";
    }

    @Override
    protected String getUnlockerPackage() {
        return theme.packageName;
    }

    @Override
    protected void onCodeAccepted() {
        String themeKey = AbsMainActivity.getThemeKey(theme);
        // With a theme key "k", this stores "k_l" = "ok" and "k_k" = the code. Both writes happen
        // even if the dialog is no longer available.
        securePreferences.put(themeKey + "_l", "ok");
        securePreferences.put(themeKey + "_k", code);
        // Only the UI steps depend on the dialog still being available.
        if (!isUnavailable()) {
            final AbsMainActivity activity = getLandariaActivity();
            dismissAllowingStateLoss();
            closeBuyDialog();

            ThemeBoundKeyDialog.newInstance(true, theme).show(activity.getSupportFragmentManager(), ThemeBoundKeyDialog.class.getSimpleName());
            // The final activity reference keeps the runnable usable after this dialog is
            // detached; applyNewTheme runs 100 ms later on the activity's handler rather than
            // inline.
            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.applyNewTheme(theme, securePreferences);
                }
            }, 100);
        }
    }


}
