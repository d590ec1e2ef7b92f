/*
 * Builds the purchase dialog either for unlocking the app or, when a ThemeData is given, for
 * buying that theme. Every factory funnels into create, which logs a "showPurchaseDialog"
 * analytics event and packs all options into the arguments Bundle; onCreate reads them back into
 * fields, and onViewCreated fills the title, subtitle and progress indicator from them. Clicks
 * open the FAQ, an activation-code dialog or the store page, and the last two are logged with the
 * same source and package name. When trialOver is set, closing the dialog by any route stops
 * PlayingService and finishes the host activity.
 */
package ru.landaria.player.Dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Pattern;

import ru.landaria.player.App;
import ru.landaria.player.Datas.ThemeData;
import ru.landaria.player.Helpers.analytics.events.LicenseEvent;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.utils.IntentUtils;
import ru.landaria.player.utils.ResourceUtils;

public class BuyDialog extends AbsThemedDialog implements View.OnClickListener {
    private uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher progressIndicator;
    private ThemeData theme;
    /**
     * Read from arguments in onCreate and checked in onDismiss.
     */
    public boolean trialOver;
    /**
     * Holds whatever subtitle is shown, not only errors: setSubTitle overwrites it with the
     * default text too.
     */
    private String error;
    private TextView subTitleView;
    private String source;

    public static BuyDialog newInstance(boolean trialOver, String err, String source) {
        // trialOver is passed twice, as trialOver and as showLabelLocked, so an expired trial with
        // no error shows the trial_is_expired subtitle.
        return create(trialOver, err, false, trialOver, (ThemeData) null, source);
    }

    public static BuyDialog newInstanceWithProgress(boolean trialOver, String err, boolean progress, String source) {
        return create(trialOver, err, progress, trialOver, (ThemeData) null, source);
    }

    public static BuyDialog newThemeInstance(ThemeData theme, String source) {
        // Never trialOver; the preset subtitle makes error non-null, so onViewCreated shows it and
        // skips the default subtitle choice.
        return create(false, ResourceUtils.getString2(R.string.buy_theme_subtitle), false, false, theme, source);
    }

    public static BuyDialog create(boolean trialOver, String err, boolean progress, boolean showLabelLocked, ThemeData theme, String source) {
        // Logged when the instance is built, before it is shown; the product is the unlocker
        // package unless a theme is given.
        App.getThemeHelper().trackEvent(new LicenseEvent("showPurchaseDialog", source, theme == null ? "ru.landaria.player_unlocker" : theme.packageName, err));
        BuyDialog dialog = new BuyDialog();
        Bundle args = new Bundle();
        args.putBoolean("trialOver", trialOver);
        args.putString("error", err);
        args.putBoolean("progress", progress);
        args.putBoolean("showLabelLocked", showLabelLocked);
        args.putParcelable("theme", theme);
        args.putString("source", source);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * True only for four hyphen-joined groups of four ASCII letters or digits, such as
     * "AB12-cd34-EF56-gh78", or the literal "appoftheday"; null or empty gives false, and
     * surrounding whitespace is trimmed first, so " AB12-cd34-EF56-gh78 " also passes.
     */
    public static boolean isValidActivationCode(String code) {
        boolean valid = false;
        if(!TextUtils.isEmpty(code)) {
            code = code.trim();
            Pattern p = Pattern.compile("[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}");
            valid = p.matcher(code).matches() || "appoftheday".equals(code);
        }

        return valid;
    }

    public void showError(String errorText) {
        this.setSubTitle(errorText);
        // Writing the text back into the arguments lets a recreated dialog restore it in onCreate
        // and show it in place of the default subtitle; needs onViewCreated to have run, since
        // progressIndicator is assigned there.
        getArguments().putString("error", errorText);
        this.progressIndicator.setRefreshing(false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getActivity is null once the fragment is detached, so the shutdown runs only while a
        // host exists.
        if(this.getActivity() != null && this.trialOver) {
            Activity activity = this.getActivity();
            activity.stopService(new Intent(activity, PlayingService.class));
            activity.finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        this.trialOver = args.getBoolean("trialOver");
        this.error = args.getString("error");
        this.theme = (ThemeData)args.getParcelable("theme");
        this.source = args.getString("source");
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        ((TextView)v.findViewById(R.id.textTitle)).setText(this.getString(R.string.buy_landaria, new Object[]{this.theme != null?this.theme.displayName:"Landaria"}));
        v.findViewById(R.id.linearCode).setOnClickListener(this);
        v.findViewById(R.id.imageFaq).setOnClickListener(this);
        TextView or = (TextView)v.findViewById(R.id.textOr);
        v.findViewById(R.id.linearGooglePlay).setOnClickListener(this);
        // 8 = Paint.UNDERLINE_TEXT_FLAG
        or.setPaintFlags(or.getPaintFlags() | 8);
        ((TextView)v.findViewById(R.id.textGooglePlayLabel)).setText(this.getString(R.string.google_play_label, new Object[]{this.theme != null?this.theme.displayName:this.getString(R.string.unlocker)}));
        this.subTitleView = (TextView)v.findViewById(R.id.textSubTitle);
        boolean showLabelLocked = this.getArguments().getBoolean("showLabelLocked");
        // A non-null error is shown as is; otherwise showLabelLocked picks trial_is_expired (true)
        // or stop_trial_over (false), and setSubTitle records that text in error.
        if(this.error != null) {
            this.subTitleView.setText(this.error);
        } else {
            this.setSubTitle(showLabelLocked?this.getString(R.string.trial_is_expired):this.getString(R.string.stop_trial_over));
        }

        // The pull-to-refresh attacher gets no listener and serves only as a busy indicator:
        // turned on by the "progress" argument and turned off by showError.
        this.progressIndicator = this.attachPullToRefresh(v, (uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener)null);
        if(this.getArguments().getBoolean("progress")) {
            this.progressIndicator.setRefreshing(true);
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_buy_alias;
    }

    @Override
    public void onClick(final View v) {
        // Resolved once so the store link and every analytics event name the same product.
        String packageName = this.theme != null?this.theme.packageName:"ru.landaria.player_unlocker";
        switch(v.getId()) {
            case R.id.imageFaq:
                FAQDialog.newInstance(true).show(this.getFragmentManager(), FAQDialog.class.getSimpleName());
                break;
            case R.id.linearCode:
                // Without a theme the app activation-code dialog opens with the source; with one,
                // the theme activation dialog opens through showSafely.
                if(this.theme == null) {
                    ActivationCodeDialog.newInstance(this.source).show(this.getFragmentManager(), ActivationCodeDialog.class.getSimpleName());
                } else {
                    ActivationThemeDialog.newInstance(this.theme).showSafely(this.getFragmentManager(), ActivationThemeDialog.class.getSimpleName());
                }

                App.getThemeHelper().trackEvent(new LicenseEvent("openActivationCodeDialog", this.source, packageName, null));
                return;
            case R.id.linearGooglePlay:
                // Last case, so no break is needed; the store page opens before the event is
                // logged.
                IntentUtils.openPlayStoreApp(this.getActivity(), packageName, true);
                App.getThemeHelper().trackEvent(new LicenseEvent("openGooglePlayForPurchase", this.source, packageName, null));
        }

    }

    @Override
    protected int getFixedWidth() {
        return this.getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
    }

    private void setSubTitle(String text) {
        this.error = text;
        this.subTitleView.setText(text);
        // 8 is View.GONE and 0 View.VISIBLE, so null or empty text hides the subtitle row.
        this.subTitleView.setVisibility(TextUtils.isEmpty(text)?8:0);
    }
}
