/*
 * Lets the user type an activation code and checks it. The check button or any submitting keyboard
 * action calls checkCode. It tests the code's format with BuyDialog.isValidActivationCode, starts
 * the pull-to-refresh progress, sets the checking flag and hands the code to the subclass's
 * runCheck together with the shared callback. The callback or onCheckError clears the flag and
 * stops the progress. On success it calls onCodeAccepted; otherwise it shows an error toast.
 * Subclasses also supply the site URL, the unlocker package sent with analytics events, the
 * bound-key dialog, and whether a wrong code reveals the device-changed link.
 */
package ru.landaria.player.Dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.App;
import ru.landaria.player.R;
import ru.landaria.player.Helpers.analytics.events.LicenseEvent;
import ru.landaria.player.Services.CommonReceiver;
import ru.landaria.player.Tasks.TaskListener;
import ru.landaria.player.utils.IntentUtils;
import ru.landaria.player.utils.ObjectUtils;
import ru.landaria.player.utils.ToastUtils;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public abstract class AbsActivationCodeDialog extends AbsThemedDialog implements View.OnClickListener {

    protected EditText codeInput;
    /**
     * Text read from the input when the current check started; subclasses read it in
     * onCodeAccepted after the check succeeds.
     */
    protected String code;
    protected TextView siteLink;
    /**
     * True from runCheck until the callback or onCheckError runs; while it is set, checkCode
     * returns before reading the input, so only one check is pending at a time.
     */
    protected boolean checking;
    protected PullToRefreshAttacher pullToRefreshAttacher;
    protected TextView subtitleView;
    protected TextView deviceChangedView;
    /**
     * Attached to every LicenseEvent this dialog tracks; getArguments() must hold a bundle when
     * onCreate runs, since nothing guards the call.
     */
    protected String source;


    @Override
    public int getLayoutId() {
        return R.layout.dialog_activation_code;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = getArguments().getString("source");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        codeInput = (EditText) view.findViewById(R.id.editNewPlaylist);
        siteLink = (TextView) view.findViewById(R.id.textOnSite);
        siteLink.setOnClickListener(this);
        view.findViewById(R.id.buttonCheck).setOnClickListener(this);
        TextView linkedView = (TextView) view.findViewById(R.id.textLinked);
        linkedView.setOnClickListener(this);
        linkedView.setText(ObjectUtils.underline(getString(R.string.bound_keyq)));
        deviceChangedView = (TextView) view.findViewById(R.id.textChanged);
        deviceChangedView.setOnClickListener(this);
        deviceChangedView.setText(ObjectUtils.underline(getString(R.string.changed_device)));
        // Stays hidden until a wrong code comes back in a subclass whose shouldShowCodeError
        // returns true; INVISIBLE keeps its space so the layout does not shift when it appears.
        deviceChangedView.setVisibility(View.INVISIBLE);
        // No refresh listener is set, so the attacher serves only as a progress header switched by
        // setRefreshing.
        pullToRefreshAttacher = attachPullToRefresh(view, null);
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done, go, next and search all submit, so the check runs whichever action key the
                // keyboard shows; returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_SEARCH) {
                    checkCode();
                    handled = true;
                }
                return handled;
            }
        });

        subtitleView = (TextView) view.findViewById(R.id.textSubTitle);
        subtitleView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps a tapped link in the subtitle from drawing a coloured box.
        subtitleView.setHighlightColor(0);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final SharedPreferences preferences = App.getPreferences();
        // ensureTheme runs only the first time; the flag is then written with apply(), which saves
        // asynchronously, so later openings skip it.
        if (!preferences.getBoolean("permission_phone_asked", false)) {
            AbsMainActivity.ensureTheme(getActivity());
            preferences.edit().putBoolean("permission_phone_asked", true).apply();
        }

    }


    protected void openSite() {
        try {
            // UTM parameters are appended to the subclass URL; the event is tracked only if
            // startActivity did not throw.
            startActivity(IntentUtils.buildViewIntent(CommonReceiver.appendUtmParams(getSourceUrl())));
            App.getThemeHelper().trackEvent(new LicenseEvent("openLandariaRuForPurchase", source, getUnlockerPackage(), null));
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app can handle the view intent.
            ToastUtils.showShortRes(R.string.fnct_not_available);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textOnSite:
                openSite();
                break;
            case R.id.textChanged:
                try {
                    startActivity(IntentUtils.buildViewIntent("musicapp.example/upd_key"));
                } catch (ActivityNotFoundException e) {
                    ToastUtils.showShortRes(R.string.fnct_not_available);

                }
                break;
            case R.id.textLinked:
                showBoundKeyDialog();
                break;
            case R.id.buttonCheck:
                checkCode();
                break;
            default:
                break;

        }
    }

    /**
     * Finds the BuyDialog by its simple class name tag, clears trialOver and dismisses it with
     * state loss allowed, so it also works after state was saved; does nothing when no such
     * fragment exists.
     */
    public static void hideBuyDialog(FragmentManager fragmentManager) {
        BuyDialog buyDialog = (BuyDialog) fragmentManager.findFragmentByTag(BuyDialog.class.getSimpleName());
        if (buyDialog != null) {
            buyDialog.trialOver = false;
            buyDialog.dismissAllowingStateLoss();
        }
    }

    protected abstract boolean shouldShowCodeError();

    protected abstract void showBoundKeyDialog();


    protected void checkCode() {
        // Tracked on every attempt, including taps while a check is pending and codes with an
        // invalid format.
        App.getThemeHelper().trackEvent(new LicenseEvent("checkActivationCode", source, getUnlockerPackage(), null));
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the checking test, so a repeated submit still closes it.
        imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
        if (checking)
            return;
        code = codeInput.getText().toString();
        // Only codes that pass the format check reach runCheck; otherwise the invalid-code toast
        // is shown and the flag stays false.
        if (BuyDialog.isValidActivationCode(code)) {
            pullToRefreshAttacher.setRefreshing(true);
            checking = true;
            runCheck(code, callback);
        } else
            ToastUtils.showShort(getString(R.string.error) + getString(R.string.code_is_invalid));


    }

    protected abstract void runCheck(final String  code, TaskListener taskListener);
    protected abstract String getSourceUrl();
    protected abstract String getUnlockerPackage();

    protected abstract void onCodeAccepted();

    protected void closeBuyDialog() {
        hideBuyDialog(getActivity().getSupportFragmentManager());
    }


    /**
     * Passed to every runCheck. Both result paths clear checking before the isUnavailable test, so
     * the flag is reset even if the dialog is gone by then.
     */
    protected final TaskListener callback = new TaskListener() {
        @Override
        public void onResult(Object result) {
            // The task result must be a Boolean or null; any other type throws ClassCastException
            // here.
            handleResult((Boolean) result);
        }

        @Override
        public void onMessage(String message) {
            onCheckError(message);
        }
        public void handleResult(Boolean aBoolean) {
            checking = false;
            if (isUnavailable())
                return;
            pullToRefreshAttacher.setRefreshing(false);
            // Both null and false count as a wrong code.
            if (aBoolean != null && aBoolean) {
                onCodeAccepted();
            } else {
                ToastUtils.showShort(getString(R.string.error) + getString(R.string.code_is_wrong));
                if (shouldShowCodeError())
                    deviceChangedView.setVisibility(View.VISIBLE);
            }
        }


    };

    /**
     * Subclass overrides that call super keep the flag reset and the progress stopped.
     */
    protected void onCheckError(String message) {
        checking = false;
        if (isUnavailable())
            return;
        pullToRefreshAttacher.setRefreshing(false);
        ToastUtils.showShort(getString(R.string.error) + ": " + message);

    }

    @Override
    protected int getFixedWidth() {
        return  getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
    }
}
