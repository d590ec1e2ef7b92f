/*
 * Base for dialogs that list add-on packages in a ListView with a pull-to-refresh progress bar. It
 * finds installed add-ons by a subclass-given metadata flag and checks their minimum supported
 * build against this app's version code. It also opens store or site pages through a popup menu.
 * Each opening is tracked as a ThemePurchaseEvent carrying the launch source read from the
 * arguments.
 */
package ru.landaria.player.Dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.landaria.player.App;
import ru.landaria.player.Datas.PackageData;
import ru.landaria.player.Datas.ThemeData;
import ru.landaria.player.Helpers.analytics.events.ThemePurchaseEvent;
import ru.landaria.player.R;
import ru.landaria.player.Services.CommonReceiver;
import ru.landaria.player.utils.IntentUtils;
import ru.landaria.player.utils.PackageUtils;
import ru.landaria.player.utils.ToastUtils;

public abstract class BasePackageDialog extends AbsThemedDialog implements AdapterView.OnItemClickListener {
    protected uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher refreshAttacher;
    protected ListView listView;
    /**
     * Not created here; a subclass must set it before addItemWithIcon is called.
     */
    protected ArrayList<PackageData> items;
    protected String source;


    /**
     * Prepare current dialog and attach source from
     * launch.
     *
     * @param source  dialog launch target
     * @param nowPack fragment that receives the arguments
     */
    public static void attachSource(String source, Fragment nowPack) {
        // Replaces any existing arguments on the fragment with a bundle holding only the source.
        Bundle args = new Bundle();
        args.putString("source", source);
        nowPack.setArguments(args);
    }

    /**
     * Returns metadata key as marker
     *
     * @return metatag
     */
    public abstract String getMetaDataKey();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        source = args.getString("source");
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_theme;
    }

    /**
     * Returns parent tag for all statistics
     *
     * @return tag
     */
    public abstract String getAnalyticsTag();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshAttacher = attachPullToRefresh(view, (uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener) null);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        ((TextView) view.findViewById(R.id.textTitle)).setText(getTitle());
    }

    public void hideRefresh() {
        refreshAttacher.setRefreshing(false);
    }

    public void showRefresh() {
        refreshAttacher.setRefreshing(true);
    }

    protected abstract int getTitle();

    public static int getCurrentVersionCode() {
        final App app = App.getInstance();
        int code = PackageUtils.getAppVersionCode(app.getPackageName(), app);
        // number after the first two digits
        return parseVersionSuffix(code, 2);
    }

    /**
     * Parse version as number
     *
     * @param version digits
     * @param skip    skip first digits
     * @return version as number
     */
    public static int parseVersionSuffix(int version, int skip) {
        final String string = Integer.toString(version);
        // Codes with no more digits than skip come back unchanged, so 12 with skip 2 stays 12.
        return string.length() == 0 || string.length() <= skip ? version : Integer.parseInt(string.substring(skip, string.length()));
    }

    /**
     * Empty hook called by scanInstalledPackages for each matching package.
     */
    protected void onPackageFound(final PackageInfo packageInfo) {

    }

    @Override
    protected int getFixedWidth() {
        return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
    }

    protected void scanInstalledPackages() {
        final List<PackageInfo> packages = getActivity().getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        for (PackageInfo packageInfo : packages) {
            Bundle metaData = packageInfo.applicationInfo.metaData;
            // A package matches only if its metadata has the subclass key set to true and its
            // package name starts with "ru.landaria".
            if (metaData != null && metaData.getBoolean(getMetaDataKey())) {
                boolean landariaTheme = packageInfo.packageName != null && packageInfo.packageName.startsWith("ru.landaria");
                if (!landariaTheme)
                    continue;
                onPackageFound(packageInfo);
            }
        }
    }

    protected void addItemWithIcon(PackageData data, int resDrawableId) {
        // Duplicates are skipped by PackageData equality, so a repeated scan does not add rows
        // twice. The icon is assigned only to newly added data.
        if (!items.contains(data)) {
            Drawable icon = getResources().getDrawable(resDrawableId);
            data.icon = icon;
            items.add(data);
        }
    }

    protected void showPopupMenu(final String url, final String name, final View v, final ThemeData.PriceType price, final String directSource) {
        // The default site URL is the market URL built from url.
        showPopupMenu(url, name, v, price, directSource, IntentUtils.buildMarketUrl(false, url, true));
    }

    protected void showPopupMenu(final String url, final String name, final View v, final ThemeData.PriceType price, final String directSource, final String siteUrl) {
        // Showing the menu is tracked once before any choice is made, with no direct-source label.
        App.getThemeHelper().trackEvent(new ThemePurchaseEvent(directSource, url, price, source, null));
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.inflate(R.menu.action_skins);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.itemGooglePlay:
                        // If no activity can open the site URL, openTheme is used as a fallback
                        // and the event is tracked there instead.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(siteUrl)));
                            App.getThemeHelper().trackEvent(new ThemePurchaseEvent(getAnalyticsTag(), url, price, source, "site_or_gp_picker"));
                        } catch (ActivityNotFoundException anf) {
                            openTheme(name, url, price, null);
                        }
                        break;
                    case R.id.itemLandaria:
                        openTheme(name, url, price, "site_or_gp_picker");
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        popup.show();
    }

    protected void openTheme(final String url, final String name, final ThemeData.PriceType price, final String directSource) {
        try {
            // UTM parameters are appended before the view intent is built. The event is tracked
            // only when the activity starts.
            startActivity(IntentUtils.buildViewIntent(CommonReceiver.appendUtmParams(url)));
            App.getThemeHelper().trackEvent(new ThemePurchaseEvent(getItemKey(), name, price, source, directSource));
        } catch (ActivityNotFoundException anf) {
            ToastUtils.showShortRes(R.string.fnct_not_available);
        }
    }

    public static boolean isWorksFromBuild(final String packageName, final Context context) {
        final int nowVersion = getCurrentVersionCode();
        int fromVersion;
        try {
            // Reads the integer resource "works_from_build" from the other package's resources. A
            // missing package or resource counts as 0, which passes for any current version.
            final Resources resources = context.getPackageManager().getResourcesForApplication(packageName);
            final int id = resources.getIdentifier("works_from_build", "integer", packageName);
            fromVersion = id == 0 ? 0 : resources.getInteger(id);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException ignored) {
            fromVersion = 0;
        }
        // For example, works_from_build 1200 against a current suffix of 1234 returns true.
        return fromVersion <= nowVersion;
    }

    abstract protected String getItemKey();
}
