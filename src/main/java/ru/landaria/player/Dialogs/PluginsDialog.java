/*
 * Lists downloadable plugins and shows whether each one is installed. loadPlugins reads a JSON
 * list of configs from preferences and falls back to defaultPlugins. showPlugins turns the first
 * config into a single PluginData row, marked installed if any of its package names is installed.
 * Choosing an installed row notifies the activity and closes the dialog; choosing a missing one
 * opens the store page for the row's package name.
 */
package ru.landaria.player.Dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

import ru.landaria.player.App;
import ru.landaria.player.Datas.PackageData;
import ru.landaria.player.Datas.PluginConfig;
import ru.landaria.player.Datas.PluginData;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.analytics.events.DialogEvent;
import ru.landaria.player.R;
import ru.landaria.player.utils.IntentUtils;
import ru.landaria.player.utils.PackageUtils;

public class PluginsDialog extends BasePackageDialog {
    /**
     * Package names checked by isAnyInstalled for the default config; if any one is installed, the
     * row counts as installed.
     */
    public static final List vkPackages = Arrays.asList(
            "ru.landaria.plugin.vk",
            "ru.landaria.plugin.vkontakte",
            "ru.landaria.plugin.vk2",
            "ru.landaria.plugin.vk3",
            "com.mysterious.music",
            "com.ruthless.software.player",
            "merciless.music.audio65",
            "cloud.sound.saturated88",
            "audio.waves.vibration306",
            "perfect.mobile.player937",
            "digital.flying.bass.snare369",
            "juicy.snare.music942",
            "bark.dog.audio931",
            "hover.cover.power983",
            "flying.crying.music911",
            "echo.vibro.turbo288"
    );
    public static final List dropboxPackages = Arrays.asList(
            "ru.landaria.plugin.dropbox",
            "ru.landaria.plugin.dropbox2"
    );

    public static PluginsDialog newInstance(String source) {
        App.getThemeHelper().trackEvent(new DialogEvent("pluginDialogShow", source));
        PluginsDialog dialog = new PluginsDialog();
        attachSource(source, dialog);
        return dialog;
    }

    @Override
    protected int getTitle() {
        return R.string.plugins;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the items list that showPlugins fills.
        PluginData plugin = (PluginData) items.get(position);
        if (plugin.availability == PackageData.Availability.Installed) {
            getLandariaActivity().onInstalledPluginSelected();
            dismiss();
        } else {
            IntentUtils.openPlayStoreApp(getActivity(), plugin.packageName, true);
        }
    }

    @Override
    public String getMetaDataKey() {
        return "ru.landaria.plugin.visible";
    }

    @Override
    public String getAnalyticsTag() {
        return "pluginOpenGooglePlay";
    }

    @Override
    public String getItemKey() {
        return "pluginOpenLandariaRu";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the bottom bar of the base layout.
        view.findViewById(R.id.linearBottom).setVisibility(View.GONE);
        showPlugins(loadPlugins());
    }

    public static ArrayList loadPlugins() {
        SharedPreferences prefs = App.getPreferences();
        // A JSONException logs the error and deletes the stored value, so later calls use the
        // defaults without parsing it again.
        String packages = prefs.getString("plugins.urls.json_4", null);
        if (!TextUtils.isEmpty(packages)) {
            try {
                return PluginConfig.parseAll(packages);
            } catch (JSONException e) {
                AppLog.logError(e);
                prefs.edit().remove("plugins.urls.json_4").commit();
            }
        }
        // Also reached when the preference is absent or empty.
        return defaultPlugins();
    }

    /**
     * One config with enabled false, covering every name in vkPackages.
     */
    public static ArrayList defaultPlugins() {
        ArrayList configs = new ArrayList();
        configs.add(new PluginConfig(false, vkPackages));
        return configs;
    }

    /**
     * Returns true at the first installed package; an empty list gives false.
     */
    public static boolean isAnyInstalled(List packageNames) {
        for (String packageName : (List<String>) packageNames) {
            if (PackageUtils.isPackageInstalledIn(App.getInstance(), packageName))
                return true;
        }
        return false;
    }

    private void addPlugin(PluginConfig config, int iconRes, int titleRes, String link) {
        // Installed if any package in the config is installed. The row's package name, used for
        // the store link, is still the config's first entry.
        PackageData.Availability availability = isAnyInstalled(config.items) ?
                PackageData.Availability.Installed : PackageData.Availability.Missed;
        items.add(new PluginData((String) config.items.get(0), getString(titleRes),
                getResources().getDrawable(iconRes), availability, link, config.enabled));
    }

    private void showPlugins(ArrayList configs) {
        items = new ArrayList();

        // Only the first config is shown, so the list from loadPlugins must hold at least one
        // entry.
        addPlugin((PluginConfig) configs.get(0),
                R.drawable.ic_vk_plugin, R.string.Vk,
                "http://downloads.example/img/apk/vk_plugin.apk");

        // items is rebuilt on each call before the adapter is attached, so the adapter and
        // onItemClick share the same list.
        PluginAdapter adapter = new PluginAdapter(getActivity(), items);
        listView.setAdapter(adapter);
    }
}
