/*
 * Parses dialog definitions from a JSON object that holds a "lang" code list and an "items" array,
 * with one object per dialog carrying per-language content and optional "depends" conditions.
 * shouldShow tests those conditions against the current language, install age, trial state,
 * installed packages and app version, and rejects on the first one that fails. findContent picks
 * the entry for a language, and the Parcelable methods carry the whole object between components,
 * which is how LandariaDialogActivity receives it. JSON errors are rethrown unchecked through
 * sneakyThrow.
 */
package ru.landaria.player.Datas;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.landaria.player.Fragments.PrefFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.utils.PackageUtils;

public class LandariaDialogData implements Parcelable {
    /**
     * Value of the required "id" key; identifies the dialog in dismissals and reports.
     */
    public final int dialogId;
    /**
     * Empty string when "button_events" is absent, since optString defaults to empty.
     */
    public final String buttonEvents;
    /**
     * Same length and order as the top-level "lang" array; a slot stays null when the item has no
     * object for that language.
     */
    public final LandariaDialogContentData[] contents;

    /**
     * These arrays stay null when "depends" or the matching key is absent, and shouldShow skips
     * any check whose field is null.
     */
    public String[] dependsApps;
    public String[] dependsNoApps;
    public String[] dependsLang;

    /**
     * Boxed so that null means "not set": each of these is assigned only when "depends" has the
     * key.
     */
    public Integer daysFromInstall;
    public Boolean trial;
    public String version;
    public String userEvents;
    /**
     * Null without "depends", and an empty string when "depends" lacks the key; only the value
     * "and" changes how dependsNoApps is tested.
     */
    public String noAppsCondition;

    /** The player's languages that are shown the Russian versions of promo pictures. */
    public static List<String> ruLanguages() {
        return Arrays.asList("ru", "uk");
    }

    public static ArrayList parseList(String json) throws JSONException {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return parseList(jsonObject);
        } catch (JSONException e) {
            // A malformed string's JSONException leaves through sneakyThrow as an unchecked throw.
            throw LandariaDialogData.<RuntimeException>sneakyThrow(e);
        }
    }

    public static ArrayList parseList(JSONObject jsonObject) throws JSONException {
        try {
            // Language codes are read first because each item's content objects are keyed by them.
            // Example: {"lang":["en","ru"],"items":[{"id":5,"en":{...}}]} yields one dialog whose
            // contents are [en entry, null].
            JSONArray langsJSONArray = jsonObject.getJSONArray("lang");
            int langLength = langsJSONArray.length();
            String[] langs = new String[langLength];
            for (int i = 0; i < langLength; i++) {
                langs[i] = langsJSONArray.getString(i);
            }

            JSONArray jsonArray = jsonObject.getJSONArray("items");
            int length = jsonArray.length();

            final ArrayList list = new ArrayList(length);
            for (int i = 0; i < length; i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                LandariaDialogData data = new LandariaDialogData(object, langs);
                list.add(data);
            }
            return list;
        } catch (JSONException e) {
            throw LandariaDialogData.<RuntimeException>sneakyThrow(e);
        }
    }

    public LandariaDialogData(JSONObject jsonObject, String[] langs) {
        try {
            // "id" is the only required key here; if it is missing, the JSONException is rethrown
            // unchecked.
            dialogId = jsonObject.getInt("id");
            buttonEvents = jsonObject.optString("button_events");
            contents = new LandariaDialogContentData[langs.length];

            userEvents = jsonObject.optString("user_events");

            for (int i = 0, langsLength = langs.length; i < langsLength; i++) {
                String lang = langs[i];
                JSONObject jo = jsonObject.optJSONObject(lang);
                if (jo != null) {
                    contents[i] = new LandariaDialogContentData(jo, lang);
                }
            }

            JSONObject depends = jsonObject.optJSONObject("depends");
            if (depends != null) {
                // has() guards each key so a missing one stays null; a day_from_install that is
                // present but not numeric becomes 0 through optInt.
                daysFromInstall = depends.has("day_from_install") ? depends.optInt("day_from_install") : null;
                trial = depends.has("trial") ? depends.optBoolean("trial") : null;
                version = depends.has("version") ? depends.optString("version") : null;

                JSONArray apps = depends.optJSONArray("apps");
                if (apps != null) {
                    int length = apps.length();
                    dependsApps = new String[length];
                    for (int i = 0; i < length; i++) {
                        dependsApps[i] = apps.optString(i);
                    }
                }

                noAppsCondition = depends.optString("no_apps_condition");

                JSONArray no_apps = depends.optJSONArray("no_apps");
                if (no_apps != null) {
                    int length = no_apps.length();
                    dependsNoApps = new String[length];
                    for (int i = 0; i < length; i++) {
                        dependsNoApps[i] = no_apps.optString(i);
                    }
                }

                JSONArray langArray = depends.optJSONArray("lang");
                if (langArray != null) {
                    int length = langArray.length();
                    dependsLang = new String[length];
                    for (int i = 0; i < length; i++) {
                        dependsLang[i] = langArray.optString(i);
                    }
                }
            }
        } catch (JSONException e) {
            throw LandariaDialogData.<RuntimeException>sneakyThrow(e);
        }
    }

    public boolean shouldShow(Context context, int ageInDays, boolean trialVersion) {
        final PackageManager pm = context.getPackageManager();
        final String lang = PrefFragment.getLanguage2();

        // The language gate applies only when both the list and the current language exist; the
        // language must equal one of the entries.
        if (dependsLang != null && lang != null) {
            boolean show = false;
            for (String s : dependsLang) {
                if (lang.equals(s)) {
                    show = true;
                    break;
                }
            }
            if (!show) {
                AppLog.logInfo("false because of there's no such lang " + lang);
                return false;
            }
        }
        // Install age gate: with day_from_install 7 and ageInDays 3, the dialog stays hidden until
        // day 7.
        if (daysFromInstall != null && daysFromInstall > ageInDays) {
            AppLog.logInfo("false because of DAY from install " + daysFromInstall + " needToBe <= " + ageInDays);
            return false;
        }
        // A set trial flag must match trialVersion exactly; the Boolean is unboxed for the
        // comparison.
        if (trial != null && (trial != trialVersion)) {
            AppLog.logInfo("false because of trial " + trial);
            return false;
        }
        // At least one listed package must be installed; an empty array counts as no condition.
        if (dependsApps != null && dependsApps.length > 0) {
            boolean isInstalledAny = false;
            for (String app : dependsApps) {
                if (PackageUtils.isPackageInstalled(pm, app)) {
                    isInstalledAny = true;
                    break;
                }
            }
            if (!isInstalledAny) {
                AppLog.logInfo("false because of app=" + Arrays.toString(dependsApps) + " is NOT installed");
                return false;
            }
        }
        if (dependsNoApps != null && dependsNoApps.length > 0) {
            // "and" hides the dialog if any listed package is installed, so all of them must be
            // absent; any other value hides it only when every listed package is installed.
            if ("and".equals(noAppsCondition)) {
                for (String app : dependsNoApps) {
                    if (PackageUtils.isPackageInstalled(pm, app)) {
                        return false;
                    }
                }
            } else {
                boolean hasNotInstalled = false;
                for (String app : dependsNoApps) {
                    if (!PackageUtils.isPackageInstalled(pm, app)) {
                        hasNotInstalled = true;
                        break;
                    }
                }
                if (!hasNotInstalled) {
                    AppLog.logInfo("false because of app=" + Arrays.toString(dependsNoApps) + " is installed");
                    return false;
                }
            }
        }
        // Ranges shorter than five characters, the length of "[1;2]", are not checked and let the
        // dialog show.
        if (version != null && version.length() >= 5) {
            boolean chkVer = checkVersionRange(context, version);
            if (!chkVer) {
                AppLog.logInfo("false because of version = " + version);
                return false;
            }
        }
        return true;
    }

    // Range in the form [from;to]: '[' at the start and ']' at the end include the bound, -1 leaves it open
    private boolean checkVersionRange(Context context, String versionString) {
        final boolean firstEqualScope;
        final boolean lastEqualScope;
        final double fromVersion;
        final double toVersion;
        final double currentVersion;

        firstEqualScope = versionString.charAt(0) == '[';
        lastEqualScope = versionString.charAt(versionString.length() - 1) == ']';

        int middleDelimiterPosition = versionString.indexOf(';');
        // Rejects a missing ';' (index -1) and an empty lower bound such as "[;3]", where ';' sits
        // at index 1.
        if (middleDelimiterPosition < 2) return false;

        try {
            String currentVersionString = PackageUtils.getAppVersionName(context);
            if (currentVersionString == null) return false;
            // The app's version name loses a "-BETA" suffix and is parsed as a double, so
            // "2.5-BETA" compares as 2.5; a name that does not parse makes the check fail.
            currentVersion = Double.parseDouble(currentVersionString.replace("-BETA", ""));
            // The first and last characters are skipped as brackets whatever they are; only '['
            // and ']' make a bound inclusive.
            fromVersion = Double.parseDouble(versionString.substring(1, middleDelimiterPosition));
            toVersion = Double.parseDouble(versionString.substring(middleDelimiterPosition + 1, versionString.length() - 1));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }

        AppLog.logInfo("fromVersion = " + fromVersion + " toVersion = " + toVersion +
                " currentVersion = " + currentVersion + " firstEqualScope = " + firstEqualScope + " lastEqualScope = " + lastEqualScope);

        // -1 marks an open bound. Example: "[2.0;3.0)" with version 2.5 passes both tests, while
        // version 3.0 fails the exclusive upper bound.
        if (fromVersion != -1) {
            if (firstEqualScope) {
                if (currentVersion < fromVersion) return false;
            } else {
                if (currentVersion <= fromVersion) return false;
            }
        }
        if (toVersion != -1) {
            if (lastEqualScope) {
                if (currentVersion > toVersion) return false;
            } else {
                if (currentVersion >= toVersion) return false;
            }
        }
        return true;
    }

    public LandariaDialogContentData findContent(String lang) {
        if (contents == null || contents.length == 0 || TextUtils.isEmpty(lang)) {
            return null;
        }

        for (LandariaDialogContentData content : contents) {
            if (content != null && lang.equals(content.lang)) {
                return content;
            }
        }
        // Without an exact match it falls back to the first slot, the entry for the first listed
        // language, which is null if the item had no object for that language.
        return contents[0];
    }

    @Override
    public String toString() {
        return "LandariaDialogData{" +
                "id=" + dialogId +
                ", button_events='" + buttonEvents + '\'' +
                ", contents=" + Arrays.toString(contents) +
                ", dependsApps=" + Arrays.toString(dependsApps) +
                ", dependsNoApps=" + Arrays.toString(dependsNoApps) +
                ", dependsLang=" + Arrays.toString(dependsLang) +
                ", day_from_install=" + daysFromInstall +
                ", trial=" + trial +
                ", version='" + version + '\'' +
                ", user_events='" + userEvents + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field for field; writeValue keeps null
        // for the boxed daysFromInstall and trial.
        dest.writeInt(dialogId);
        dest.writeString(buttonEvents);
        // Null slots in contents are kept, so every entry holds its position after unparcelling.
        dest.writeTypedArray(contents, 0);
        dest.writeStringArray(dependsApps);
        dest.writeStringArray(dependsNoApps);
        dest.writeStringArray(dependsLang);
        dest.writeValue(daysFromInstall);
        dest.writeValue(trial);
        dest.writeString(version);
        dest.writeString(userEvents);
        dest.writeString(noAppsCondition);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public LandariaDialogData createFromParcel(Parcel source) {
            return new LandariaDialogData(source);
        }

        public LandariaDialogData[] newArray(int size) {
            return new LandariaDialogData[size];
        }
    };

    protected LandariaDialogData(Parcel in) {
        this.dialogId = in.readInt();
        this.buttonEvents = in.readString();
        this.contents = (LandariaDialogContentData[]) in.createTypedArray(LandariaDialogContentData.CREATOR);
        this.dependsApps = in.createStringArray();
        this.dependsNoApps = in.createStringArray();
        this.dependsLang = in.createStringArray();
        this.daysFromInstall = (Integer) in.readValue(Integer.class.getClassLoader());
        this.trial = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.version = in.readString();
        this.userEvents = in.readString();
        this.noAppsCondition = in.readString();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception object is thrown; with T inferred as
        // RuntimeException, callers need no throws clause, and they write throw sneakyThrow(e), so
        // the return value is never needed.
        throw (T) thrown;
    }
}
