/*
 * Handles two system broadcasts. The Play Store install-referrer intent is URL-decoded and split
 * into key/value pairs, which are stored and handed to the theme helper. Boot completion starts
 * HeadsetMiniService when a preference or the wearable companion app calls for it. The utm values
 * saved from the referrer live in shared preferences, where the static helpers read them back to
 * tag outgoing params and URLs.
 */
package ru.landaria.player.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import ru.landaria.player.App;
import ru.landaria.player.Apis.Params;
import ru.landaria.player.utils.PackageUtils;

public class CommonReceiver extends BroadcastReceiver {
    /**
     * Only these keys are persisted or read back; saveReferrerParams drops any other referrer
     * pairs.
     */
    private static final String[] utmKeys = {"utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign"};

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.android.vending.INSTALL_REFERRER".equals(action)) {
            handleInstallReferrer(context, intent);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            SharedPreferences pref = App.getPreferences();
            // headsetpluggedplay defaults to true, so the service starts on every boot unless that
            // option has been switched off.
            if (
                    pref.getBoolean("bluetoothcon", false) ||
                            pref.getBoolean("headsetpluggedplay", true) ||
                            PackageUtils.isPackageInstalledIn(context, "com.google.android.wearable.app")) {
                context.startService(new Intent(context, HeadsetMiniService.class));
            }
        }
    }

    public static void saveReferrerParams(Map m) {
        SharedPreferences.Editor editor = App.getPreferences().edit();
        for (String key : utmKeys) {
            String value = (String) m.get(key);
            // Absent keys keep any earlier stored value, so a later referrer overwrites only the
            // keys it carries.
            if (value != null)
                editor.putString(key, value);
        }
        editor.apply();
    }

    public static Map loadReferrerParams() {
        Map map = new HashMap();
        SharedPreferences prefs = App.getPreferences();
        for (String key : utmKeys) {
            String value = prefs.getString(key, null);
            if (value != null)
                map.put(key, value);
        }
        return map;
    }

    public static void addReferrerParams(Params params) {
        SharedPreferences prefs = App.getPreferences();
        // All five keys are added, with null for any key never stored.
        for (String key : utmKeys)
            params.add(key, prefs.getString(key, null));
    }

    public static void putIfAbsent(Object key, Object value, Map map) {
        if (map.get(key) == null)
            map.put(key, value);
    }

    public static String buildReferrerString(Map map) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : ((Map<String, String>) map).entrySet()) {
            if (entry.getValue() != null) {
                // Separators are written pre-encoded (%26, %3D) so the whole list fits in one
                // referrer parameter; keys and values are appended as stored, in the map's
                // iteration order.
                if (builder.length() != 0)
                    builder.append("%26"); // encoded &
                builder.append(entry.getKey()).append("%3D").append(entry.getValue());
            }
        }
        // Null when no entry had a value.
        if (builder.length() == 0)
            return null;
        return "referrer=" + builder.toString();
    }

    public static String appendUtmParams(String url) {
        Map map = loadReferrerParams();
        putIfAbsent("utm_source", App.getInstance().getPackageName(), map);
        putIfAbsent("utm_medium", "app", map);
        // utm_source and utm_medium are filled in first, so the referrer string is never null
        // here. For example, "page?id=1" with nothing stored becomes "page?id=1&referrer="
        // followed by the two pairs joined with %26.
        return url + (url.contains("?") ? "&" : "?") + buildReferrerString(map);
    }

    private void handleInstallReferrer(Context context, Intent intent) {
        try {
            // reading the extras unparcels them, so an unreadable bundle is rejected here
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                bundle.containsKey(null);
            }
        } catch (Exception e) {
            // Any failure while reading the extras ends handling before anything is stored.
            return;
        }
        String referrerString = intent.getStringExtra("referrer");
        if (referrerString != null && referrerString.length() != 0) {
            String referrer;
            try {
                referrer = URLDecoder.decode(referrerString, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                return;
            }

            Map<String, String> params = new HashMap<>();
            String[] pairs = referrer.split("&");
            for (String keyValueString : pairs) {
                // A piece without "=" or with an empty value yields one element and is skipped;
                // "a=b=c" keeps only "b" for key "a".
                String[] keyValueList = keyValueString.split("=");
                if (keyValueList.length > 1) {
                    params.put(keyValueList[0], keyValueList[1]);
                }
            }
            saveReferrerParams(params);
            // The theme helper receives every parsed pair, not just the utm keys.
            App.getThemeHelper().onReferrerReceived(context, intent, params);
        }
    }
}
