/*
 * Builds and drives the player's settings screen: initViews binds each preference row from the
 * layout, fills its subtitle from SharedPreferences, and routes clicks, long clicks, seek changes,
 * folder choices and color picks back to this fragment. Choices are written to
 * App.getPreferences(), and onSharedPreferenceChanged then pushes each change into the hosting
 * activity, AudioListAdapter statics or PlayingService. onActivityCreated attaches the fragment to
 * the main activity and its menuFragment, and reconnects callbacks to dialogs restored after
 * recreation. onDestroyView undoes those links. Cache clearing runs on an AsyncTask pool and
 * reports success with a toast.
 */
package ru.landaria.player.Fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.trello.rxlifecycle.android.FragmentEvent;
import com.un4seen.bass.BASS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Activities.NotifPrefActivity;
import ru.landaria.player.Activities.PrefActivity;
import ru.landaria.player.App;
import ru.landaria.player.ColorFilterListener;
import ru.landaria.player.R;
import ru.landaria.player.Dialogs.ApplyCallback;
import ru.landaria.player.Dialogs.BoundKeyDialog;
import ru.landaria.player.Dialogs.BuyDialog;
import ru.landaria.player.Dialogs.ColorPickerDialog;
import ru.landaria.player.Dialogs.FAQDialog;
import ru.landaria.player.Dialogs.FoldersChooserDialog;
import ru.landaria.player.Dialogs.ItemActionListener;
import ru.landaria.player.Dialogs.ItemIndexListener;
import ru.landaria.player.Dialogs.LicenseDialog;
import ru.landaria.player.Dialogs.MenuItemsPrefDialog;
import ru.landaria.player.Dialogs.PluginsDialog;
import ru.landaria.player.Dialogs.PowerSavingDialog;
import ru.landaria.player.Dialogs.ResultListener;
import ru.landaria.player.Dialogs.SeekCallback;
import ru.landaria.player.Dialogs.SureDialog;
import ru.landaria.player.Datas.BoxAccount;
import ru.landaria.player.Datas.LandariaDialogData;
import ru.landaria.player.Datas.PluginConfig;
import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Helpers.SecurePreferences;
import ru.landaria.player.Apis.LandariaApi;
import ru.landaria.player.Services.CommonReceiver;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.Views.Compound.CompoundCheckboxPref;
import ru.landaria.player.Views.Compound.CompoundItemPref;
import ru.landaria.player.Views.Compound.CompoundListPref;
import ru.landaria.player.Views.Compound.CompoundMainPref;
import ru.landaria.player.Views.Compound.CompoundSeekPref;
import ru.landaria.player.Views.Compound.KeyToggleListener;
import ru.landaria.player.adapters.AudioListAdapter;
import ru.landaria.player.utils.AlbumArtLoader;
import ru.landaria.player.utils.BackgroundRunner;
import ru.landaria.player.utils.IntentUtils;
import ru.landaria.player.utils.PackageUtils;
import ru.landaria.player.utils.PlayerUtils;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.StorageUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.utils.TrackFiles;
import ru.landaria.player.utils.ViewUtils;

public class PrefFragment extends BaseFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, View.OnLongClickListener, ResultListener, ItemActionListener, SeekCallback, PlaybackCallback, ColorFilterListener {
    private CompoundMainPref wearPref;
    private CompoundItemPref albumArtFolderPref;
    private CompoundItemPref vkFolderPref;
    private CompoundItemPref vkLogoutPref;
    private CompoundItemPref dropBoxLogoutPref;
    private CompoundItemPref dropBoxFolderDownloadPref;
    private CompoundItemPref dropBoxFolderPref;
    private CompoundItemPref scanFolderPref;
    private CompoundItemPref elementsColorPref;
    private CompoundItemPref keyPref;
    /**
     * Package-private because the anonymous powerSavingListener and compoundListener enable and
     * disable these rows when power-saving options change.
     */
    CompoundCheckboxPref useAverageColorPref;
    CompoundCheckboxPref powerSavingPref;
    CompoundCheckboxPref downloadArtPhonePref;
    CompoundCheckboxPref broadcastPref;
    private CompoundCheckboxPref lockScreenPref;
    CompoundListPref animateListPref;
    private CompoundCheckboxPref translateLockControlPref;
    private CompoundCheckboxPref translateLockWearPref;
    private View pluginsView;
    private CompoundSeekPref crossFadeLengthPref;
    private CompoundItemPref initFolderPref;

    public static String getScanFolder() {
        return App.getPreferences().getString("scanfolder", "/");
    }

    /**
     * Set at the start of initViews; every handler below reads it, so none of them may run before
     * initViews.
     */
    SharedPreferences settings;

    private CompoundMainPref audioPref;

    private CompoundMainPref controlPref;
    private CompoundMainPref vkPref;

    private CompoundMainPref coversPref;

    private CompoundMainPref othersPref;

    private CompoundMainPref scannerPref;

    private CompoundMainPref aboutPref;

    private CompoundMainPref dropBoxPref;

    /**
     * Handed to each PowerSavingDialog, both new ones in onClick and restored ones in
     * onActivityCreated, so the dialog can update the master checkbox and the rows that depend on
     * each sub-option.
     */
    private final ApplyCallback powerSavingListener = new ApplyCallback() {
        @Override
        public void onApply(boolean powerSaving) {
            powerSavingPref.setChecked(powerSaving);
        }

        @Override
        public void onApply(String key, boolean turnedOn, boolean powerSaving) {
            // A dependent row stays enabled unless power saving is on and its sub-option is turned
            // on. For example, powerSaving=true and turnedOn=true gives bound=false, which greys
            // out the row; any other pair leaves it enabled.
            boolean bound = !(powerSaving && turnedOn);
            switch (key) {
                case "powercolors":
                    useAverageColorPref.setEnabled(bound);
                    break;
                case "poweranimations":
                    animateListPref.setEnabled(bound);
                    break;
                case "powertranslate":
                    broadcastPref.setEnabled(bound);
                    downloadArtPhonePref.setEnabled(bound);
                    break;
            }
        }
    };

    /**
     * Runs when the power-saving checkbox itself is toggled. Each sub-option that is on (default
     * true) disables its rows while power saving is checked and enables them again when it is
     * unchecked, the same rules initViews applies at startup.
     */
    private final KeyToggleListener compoundListener = new KeyToggleListener() {
        @Override
        public void onToggled(String key, boolean isChecked) {
            if (settings.getBoolean("poweranimations", true))
                animateListPref.setEnabled(!isChecked);
            if (settings.getBoolean("powertranslate", true)) {
                broadcastPref.setEnabled(!isChecked);
                downloadArtPhonePref.setEnabled(!isChecked);
            }
            if (settings.getBoolean("powercolors", true)) useAverageColorPref.setEnabled(!isChecked);
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.preferences;
    }

    /**
     * Returns only the charset part of the stored "Name - Charset" value. For example, "Russian -
     * Cp1251" splits on " - " and gives "Cp1251". With nothing stored, it falls back to the
     * language: "ru" stores "Russian - Cp1251" and returns "Cp1251", and every other language
     * returns null.
     */
    public static String getCharsetName(SharedPreferences preferences) {
        String encodings = preferences.getString("encoding", null);
        if (encodings == null) {
            String language = preferences.getString("language", Locale.getDefault().getLanguage());
            if (language == null) {
                encodings = null;
            } else {
                // A stored language such as "Russian - ru" is reduced to its code "ru" before the
                // comparison.
                if (language.contains("-")) language = language.split(" - ")[1];
                if (language.equals("ru")) {
                    preferences.edit().putString("encoding", "Russian - Cp1251").apply();
                    encodings = "Cp1251";
                } else {
                    encodings = null;
                }
            }
        } else {
            // A stored value with no dash gives null, so callers get no explicit charset.
            if (encodings.contains("-"))
                encodings = encodings.split(" - ")[1];
            else encodings = null;
        }
        return encodings;
    }

    /**
     * Same fallback as getCharsetName, but returns the full display string for the subtitle
     * ("Russian - Cp1251" or "Default"). A stored value is returned unchanged.
     */
    public static String getEncoding(SharedPreferences preferences) {
        String encodings = preferences.getString("encoding", null);
        if (encodings == null) {
            String language = preferences.getString("language", Locale.getDefault().getLanguage());
            if (language == null) {
                encodings = "Default";
            } else {
                if (language.contains("-")) language = language.split(" - ")[1];
                if (language.equals("ru")) {
                    preferences.edit().putString("encoding", "Russian - Cp1251").apply();
                    encodings = "Russian - Cp1251";
                } else {
                    encodings = "Default";
                }
            }
        }
        return encodings;
    }

    /**
     * Shows or hides the plugins row at once from the cached plugin list. It then refreshes that
     * list from the network at most once per day.
     */
    private void refreshPluginUrls() {
        updatePluginsVisibility(PluginsDialog.loadPlugins());
        long curTime = System.currentTimeMillis();
        long latestRequest = App.getPreferences().getLong("latest.urls.request.time_4", 0);
        // Refreshes only when the last successful request is more than DateUtils.DAY_IN_MILLIS old
        // and a network is available. A failed fetch never writes the timestamp, so the next view
        // creation tries again.
        if (latestRequest + DateUtils.DAY_IN_MILLIS < curTime && PlayerUtils.isNetworkAvailable()) {
            BackgroundRunner.<ArrayList<PluginConfig>>runInBackgroundBound(new Callable<ArrayList<PluginConfig>>() {
                @Override
                public ArrayList<PluginConfig> call() throws IOException, JSONException {
                    String json = LandariaApi.fetchPlugins();
                    ArrayList<PluginConfig> configs = PluginConfig.parseAll(json);

                    // commit() writes synchronously, which is acceptable here because this runs on
                    // the background thread. The JSON and the time are saved only after parseAll
                    // has succeeded.
                    App.getPreferences().edit().putString("plugins.urls.json_4", json).
                            putLong("latest.urls.request.time_4", System.currentTimeMillis()).commit();
                    return configs;
                }
            }, bindUntilEvent(FragmentEvent.DESTROY_VIEW)).subscribe(new rx.functions.Action1<ArrayList<PluginConfig>>() {
                @Override
                public void call(ArrayList<PluginConfig> urls) {
                    updatePluginsVisibility(urls);
                }
            }, new rx.functions.Action1<Throwable>() {
                // Failures leave the visibility that was set from the cached list.
                @Override
                public void call(Throwable throwable) {
                    // Ignored.
                }
            });
        }
    }

    private void updatePluginsVisibility(ArrayList<PluginConfig> urls) {
        // The row is visible only when the list is non-empty and its first entry is enabled. An
        // empty list hides it.
        pluginsView.setVisibility(urls.size() > 0 && urls.get(0).enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bar_settings, menu);
    }

    /**
     * Forwarded from the main activity, which this fragment registers with through attachListener
     * in onActivityCreated.
     */
    @Override
    public void onColorFilterChanged(ColorFilter colorFilter) {
        applyColorFilter(colorFilter);
    }

    /**
     * Undoes the listener links made in initViews and onActivityCreated(). The null checks let this
     * run even when the activity or settings were never set up.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AbsMainActivity mainActivity = getPlayerActivity();
        if (mainActivity != null) {
            if (mainActivity.menuFragment != null) {
                mainActivity.menuFragment.setListener((PlaybackCallback) null);
            }
            mainActivity.detachListener(this);
        }
        if (settings != null)
            settings.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Runs after initViews. It needs getPlayerActivity() and its menuFragment to be non-null, and
     * it calls them without checks.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AbsMainActivity mainActivity = getPlayerActivity();
        mainActivity.attachListener(this);
        mainActivity.menuFragment.setListener(this);
        // Dialogs restored by the FragmentManager after recreation keep no callbacks, so each is
        // found by the tag it was shown with and reconnected to this fragment.
        if (savedInstanceState != null) {
            FoldersChooserDialog foldersChooserDialog = (FoldersChooserDialog) getFragmentManager().findFragmentByTag("FoldersChooserDialog");
            if (foldersChooserDialog != null) {
                foldersChooserDialog.setItemActionListener(this);
            }
            ColorPickerDialog colorPickerDialog = (ColorPickerDialog) getFragmentManager().findFragmentByTag("ColorPickerDialog");
            if (colorPickerDialog != null) {
                colorPickerDialog.setListener(this);
            }
            SureDialog sureDialog = (SureDialog) getFragmentManager().findFragmentByTag("SureDialog");
            // The SureDialog key is the same preference name passed to SureDialog.newInstance in
            // onClick, which is how the right cache-clearing action is chosen again.
            if (sureDialog != null && sureDialog.getKey() != null) {
                switch (sureDialog.getKey()) {
                    case "vkDeleteNoAsk":
                        sureDialog.setCallback(new ItemIndexListener() {
                            @Override
                            public void onConfirm(int position) {
                                clearVkCache();
                            }
                        });
                        break;
                    case "coversDeleteNoAsk":
                        sureDialog.setCallback(new ItemIndexListener() {
                            @Override
                            public void onConfirm(int position) {
                                clearCoversCache();
                            }
                        });
                        break;
                    case "dropBoxDeleteNoAsk":
                        sureDialog.setCallback(new ItemIndexListener() {
                            @Override
                            public void onConfirm(int position) {
                                clearDropBoxCache();
                            }
                        });
                        break;
                }
            }
            PowerSavingDialog powerSavingDialog = (PowerSavingDialog) getFragmentManager().findFragmentByTag("PowerSavingDialog");
            if (powerSavingDialog != null) powerSavingDialog.setApplyCallback(powerSavingListener);
        }
        // Pushes the scroll content below the action bar, and below the status bar as well when it
        // is translucent. For example, a 168 px action bar with a 72 px status bar adds 240 px of
        // top padding.
        View view = getView();
        if (view != null) {
            int actionBarHeight = ResourceUtils.getDimensionPixelSize2(android.R.attr.actionBarSize, mainActivity);
            if (mainActivity.translucentStatusBar) {
                ViewUtils.addPaddingTop(view.findViewById(R.id.scrollView), actionBarHeight + mainActivity.statusBarHeight);
            } else {
                ViewUtils.addPaddingTop(view.findViewById(R.id.scrollView), actionBarHeight);
            }
        }
    }

    /**
     * Central click dispatcher for every row registered in initViews. Folder rows open a
     * FoldersChooserDialog whose request code is matched again in onItemAction.
     */
    @Override
    public void onClick(View view) {
        FoldersChooserDialog foldersChooserDialog;
        switch (view.getId()) {
            case R.id.prefVkImport:
                getPlayerActivity().requestPermissionsDefault();
                break;
            case R.id.prefVkLogout:
                AbsMainActivity mainActivity = getPlayerActivity();
                // When logged in, the row is switched back to the authorization texts before
                // logging out. Otherwise the same row starts a login.
                if (VkAccount.getInstance().isLoggedIn()) {
                    vkLogoutPref.setTitle(getString(R.string.authorization));
                    vkLogoutPref.setSubTitle(getString(R.string.auth_subtitle));
                    mainActivity.menuFragment.logOutVk(mainActivity);
                } else {
                    mainActivity.menuFragment.loginVkNative();
                }
                break;
            case R.id.prefVkFolder:
                // диалог выбора директории для треков
                foldersChooserDialog = FoldersChooserDialog.newInstance(893, TrackFiles.getFolderTracksDir(false), true);
                foldersChooserDialog.setItemActionListener(this);
                foldersChooserDialog.show(getFragmentManager(), "FoldersChooserDialog");
                break;
            case R.id.prefVkDeleteCache:
                // If the user chose not to be asked ("vkDeleteNoAsk" true), the cache is cleared
                // at once. Otherwise a SureDialog under tag "SureDialog" asks first.
                if (settings.getBoolean("vkDeleteNoAsk", false)) {
                    clearVkCache();
                } else {
                    SureDialog vkDeleteCacheDialog = SureDialog.newInstance("vkDeleteNoAsk", getString(R.string.DeleteVkCache), 0);
                    vkDeleteCacheDialog.setCallback(new ItemIndexListener() {
                        @Override
                        public void onConfirm(int position) {
                            clearVkCache();
                        }
                    });
                    vkDeleteCacheDialog.show(getFragmentManager(), "SureDialog");
                }
                break;
            case R.id.prefDropBoxLogout:
                mainActivity = getPlayerActivity();
                // Only acts when a token exists; with no token the click does nothing.
                if (BoxAccount.getInstance().hasAccessToken()) {
                    dropBoxLogoutPref.setTitle(getString(R.string.authorization));
                    dropBoxLogoutPref.setSubTitle(getString(R.string.auth_subtitle));
                    mainActivity.menuFragment.logOutDropbox(mainActivity);
                }
                break;
            case R.id.prefDropBoxImport:
                getPlayerActivity().requestPermissionsSilently(TrackFiles.getDropboxScratchDir(), TrackFiles.getDropboxFolderTracksDownloadDir(false), TrackFiles.getDropboxFolderTracksDir(false));
                break;
            case R.id.prefDropBoxFolder:
                foldersChooserDialog = FoldersChooserDialog.newInstance(741, TrackFiles.getDropboxFolderTracksDir(false), true);
                foldersChooserDialog.setItemActionListener(this);
                foldersChooserDialog.show(getFragmentManager(), "FoldersChooserDialog");
                break;
            case R.id.prefDropBoxFolderDownload:
                foldersChooserDialog = FoldersChooserDialog.newInstance(567, TrackFiles.getDropboxFolderTracksDownloadDir(false), true);
                foldersChooserDialog.setItemActionListener(this);
                foldersChooserDialog.show(getFragmentManager(), "FoldersChooserDialog");
                break;
            case R.id.prefDropBoxDeleteCache:
                if (settings.getBoolean("dropBoxDeleteNoAsk", false)) {
                    clearDropBoxCache();
                } else {
                    SureDialog dropBoxDeleteCacheDialog = SureDialog.newInstance("dropBoxDeleteNoAsk", getString(R.string.DeleteVkCache), 0);
                    dropBoxDeleteCacheDialog.setCallback(new ItemIndexListener() {
                        @Override
                        public void onConfirm(int position) {
                            clearDropBoxCache();
                        }
                    });
                    dropBoxDeleteCacheDialog.show(getFragmentManager(), "SureDialog");
                }
                break;
            case R.id.prefAlbumArtFolder:
                foldersChooserDialog = FoldersChooserDialog.newInstance(835, AlbumArtLoader.getAlbumArtFolder(false), true);
                foldersChooserDialog.setItemActionListener(this);
                foldersChooserDialog.show(getFragmentManager(), "FoldersChooserDialog");
                break;
            case R.id.prefCoversDeleteCache:
                if (settings.getBoolean("coversDeleteNoAsk", false)) {
                    clearCoversCache();
                } else {
                    SureDialog coversDeleteCacheDialog = SureDialog.newInstance("coversDeleteNoAsk", getString(R.string.DeleteCoversCache), 0);
                    coversDeleteCacheDialog.setCallback(new ItemIndexListener() {
                        @Override
                        public void onConfirm(int position) {
                            clearCoversCache();
                        }
                    });
                    coversDeleteCacheDialog.show(getFragmentManager(), "SureDialog");
                }
                break;
            case R.id.prefScanFolder:
                foldersChooserDialog = FoldersChooserDialog.newInstance(925, getScanFolder(), false);
                foldersChooserDialog.setItemActionListener(this);
                foldersChooserDialog.show(getFragmentManager(), "FoldersChooserDialog");
                break;
            case R.id.prefDropDb:
                // Refuses while WorkerThread.running is true and only shows a toast, so the track
                // tables are not reset while that worker is active.
                if (WorkerThread.running) {
                    ToastUtils.showShortRes(R.string.please_wait);
                    break;
                }
                PlaylistDatabase.getInstance().resetTracks();
                PlaylistDatabase.getInstance().clearPlaylist("Current");
                PlaylistDatabase.getInstance().clearPlaylist("recentlyaddedblablatempstellioru");
                // Resets the oldscantime4.967 value to 0 and clears both import flags, together
                // with the track and playlist reset above.
                settings.edit().putLong("oldscantime4.967", 0).putBoolean("playlist_imported", false)
                        .putBoolean("scan_default_media_paths", false).apply();
                ToastUtils.showShort(getString(R.string.successfully));
                break;
            case R.id.prefInitFolder:
                foldersChooserDialog = FoldersChooserDialog.newInstance(974, TrackFiles.getBeginningFolder(false), false);
                foldersChooserDialog.setItemActionListener(this);
                foldersChooserDialog.show(getFragmentManager(), "FoldersChooserDialog");
                break;
            case R.id.prefNotifPref:
                getActivity().startActivity(new Intent(getActivity(), NotifPrefActivity.class));
                break;
            case R.id.prefElementsColor:
                // getDefaultColor returns 0 once "intColor" is stored, which is harmless here
                // because getInt then returns the stored value.
                int defaultValue = getDefaultColor();
                ColorPickerDialog colorPickerDialog = ColorPickerDialog.create(settings.getInt("intColor", defaultValue), 0, false);
                colorPickerDialog.setListener(this);
                colorPickerDialog.show(getFragmentManager(), "ColorPickerDialog");
                break;
            case R.id.prefOnSite:
                try {
                    startActivity(IntentUtils.buildViewIntent(CommonReceiver.appendUtmParams("app.example/buy")));
                } catch (ActivityNotFoundException e) {
                    ToastUtils.showShortRes(R.string.fnct_not_available);
                }
                break;
            case R.id.prefEvaluateApp:
                IntentUtils.openPlayStoreApp(getActivity(), App.getInstance().getPackageName(), true);
                break;
            case R.id.prefShareApp:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // Checks first that some activity can take a plain-text ACTION_SEND, and shows an
                // error toast instead of risking ActivityNotFoundException.
                if (!IntentUtils.isIntentResolvable(getActivity(), sendIntent)) {
                    ToastUtils.showShortRes(R.string.error);
                    break;
                }
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                startActivity(sendIntent);
                break;
            case R.id.prefContact:
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
                try {
                    startActivity(Intent.createChooser(i,
                            "Send mail..."));
                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(getActivity(), getString(R.string.fnct_not_available), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.prefLicenses:
                LicenseDialog.newInstance(1).show(getFragmentManager(), "LicenseDialog");
                break;
            case R.id.prefFaq:
                FAQDialog.newInstance(false).show(getFragmentManager(), FAQDialog.class.getSimpleName());
                break;
            case R.id.prefKey:
                BoundKeyDialog.newInstance(true).show(getActivity().getSupportFragmentManager(), "BoundKeyDialog");
                break;
            case R.id.prefSkins:
                getPlayerActivity().showThemeDialog("settings");
                break;
            case R.id.prefPlugins:
                showPluginsDialog("settings");
                break;
            case R.id.prefPowerSaving:
                PowerSavingDialog powerSavingDialog = new PowerSavingDialog();
                powerSavingDialog.setApplyCallback(powerSavingListener);
                powerSavingDialog.show(getFragmentManager(), "PowerSavingDialog");
                break;
        }
    }

    /**
     * Part of PlaybackCallback, received through menuFragment.setListener(this). It sets the
     * logged-in title with an "unknown" subtitle until onNameChanged supplies the name.
     */
    @Override
    public void onDataChanged() {
        vkLogoutPref.setTitle(getString(R.string.vk_logout));
        vkLogoutPref.setSubTitle(getString(R.string.unknown));
    }

    @Override
    public void onNameChanged(String fio) {
        vkLogoutPref.setSubTitle(fio);
    }

    /**
     * One counter shared by every long-press branch in onLongClick. It is never reset, so long
     * presses on different rows add up for the life of this fragment.
     */
    private int clickCount = 0;

    /**
     * Receives the folder picked in FoldersChooserDialog. The request code tells which row opened
     * it: 974 beginning folder, 835 album art, 925 scan folder, 893 tracks folder, 741 and 567 the
     * dropBox folders. Each branch saves the path and updates that row's subtitle.
     */
    @Override
    public void onItemAction(String actionTag, int requestCode) {
        if (requestCode == 974) {
            settings.edit().putString("beginningfolder", actionTag).putBoolean("beginningfolder_set", true).apply();
            initFolderPref.setSubTitle(actionTag);
        } else if (requestCode == 835) {
            setAlbumArtFolder(actionTag);
        } else if (requestCode == 925) {
            // Changing the scan folder also resets oldscantime4.967 to 0, as the scanner-option
            // changes in onSharedPreferenceChanged do.
            settings.edit().putString("scanfolder", actionTag).putLong("oldscantime4.967", 0).apply();
            scanFolderPref.setSubTitle(actionTag);
        } else if (requestCode == 893) {
            setTracksFolder(actionTag);
        } else if (requestCode == 741) {
            settings.edit().putString("dropboxfoldertracks", actionTag).apply();
            dropBoxFolderPref.setSubTitle(actionTag);
        } else if (requestCode == 567) {
            settings.edit().putString("dropboxfoldertracks_download", actionTag).apply();
            dropBoxFolderDownloadPref.setSubTitle(actionTag);
        }
    }

    /**
     * Each listed row acts on the shared clickCount. A press that only counts moves it up by one,
     * and the row's action starts once the count reaches the required level. Returning true
     * consumes the long click, so no normal click follows.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.prefLicenses:
                // Count 0 only increments. Count 1 shows the storage volumes and increments. From
                // 2 on, each press sets LandariaApi.adUrl to a fixed address and opens BuyDialog.
                if (clickCount == 1) {
                    Toast.makeText(getActivity(), "List of root folders = " + StorageUtils.getAllVolumes(), Toast.LENGTH_LONG).show();
                    clickCount++;
                } else if (clickCount >= 2) {
                    LandariaApi.adUrl = "http://app.example/api/ad_228test.php";
                    BuyDialog.newInstance(false, null, "settings").show(getFragmentManager(), BuyDialog.class.getSimpleName());
                } else clickCount++;
                break;
            case R.id.prefContact:
                if (clickCount == 1) {
                    // At count 1, removes the stored dialog ids, the last check time and the
                    // cached dialog JSON with a synchronous commit.
                    App.getPreferences().edit().remove("show_dialog_ids_0").remove("check_dialog_last_time")
                            .remove("landaria_dialog_json").commit();
                    clickCount++;
                } else if (clickCount >= 2) {
                    // From count 2 on, fetches the dialogs on a plain thread. parseList runs
                    // before saving, so JSON that fails to parse is only logged and nothing is
                    // stored.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String json = LandariaApi.fetchDialogs(true);
                                LandariaDialogData.parseList(json);
                                settings.edit().putString("landaria_dialog_json", json).
                                        putLong("check_dialog_last_time", System.currentTimeMillis()).commit();
                            } catch (IOException | JSONException e) {
                                AppLog.logError(e);
                            }
                        }
                    }).start();
                } else clickCount++;
                break;
            case R.id.prefKey:
                // From count 2 on, marks the stored key as absent ("promo" set to "no", "code"
                // emptied) and shows "No key!" in the subtitle.
                if (clickCount >= 2) {
                    keyPref.setSubTitle("No key!");
                    SecurePreferences securePreferences = SecurePreferences.getInstance();
                    securePreferences.put("promo", "no");
                    securePreferences.put("code", "");
                } else clickCount++;
                break;
        }
        return true;
    }

    public PrefActivity getPrefActivity() {
        return (PrefActivity) getActivity();
    }

    /**
     * Returns the bare language code. A stored "Russian - ru" gives "ru", and with nothing stored
     * the device locale's language is used.
     */
    public static String getLanguage2() {
        String language = App.getPreferences().getString("language", null);
        if (language == null) language = Locale.getDefault().getLanguage();
        else if (language.contains(" - ")) language = language.split(" - ")[1];
        return language;
    }

    /**
     * Registered at the end of initViews and unregistered in onDestroyView. It reacts to changes
     * from any writer, including this fragment's own edits, for example the "intColor" write in
     * onResult.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "powersaving":
                // Copies the flag into the activity and then recomputes the average-color setting,
                // which depends on power saving.
                getPlayerActivity().powerSaving = sharedPreferences.getBoolean(key, false);
                applyAverageColor(sharedPreferences);
                break;
            case "averagecolor":
            case "powercolors":
                applyAverageColor(sharedPreferences);
                break;
            case "poweranimations":
                getPlayerActivity().powerAnimations = sharedPreferences.getBoolean(key, true);
                break;
            case "topfield_pos":
                AudioListAdapter.topFieldPos = sharedPreferences.getInt(key, 1);
                break;
            case "bottomfield_pos":
                AudioListAdapter.bottomFieldPos = sharedPreferences.getInt(key, 2);
                break;
            case "additionalfield_pos":
                AudioListAdapter.additionalFieldPos = sharedPreferences.getInt(key, 3);
                break;
            // Colors are rebuilt and the status-bar drawable added again so the new accent color
            // appears at once.
            case "intColor":
                AbsMainActivity.initColors(false, getPlayerActivity());
                getPrefActivity().addStatusBarDrawable();
                break;
            case "encoding":
            case "skipogg":
            case "lesssec":
            case "skipmp4":
            case "skipshorttime_pos":
                // Any scanner option change resets oldscantime4.967 to 0, using commit() so the
                // value is on disk before later reads.
                sharedPreferences.edit().putLong("oldscantime4.967", 0).commit();
                break;
            case "language":
                AbsMainActivity.updateLocale(getActivity());
                applyLanguage(sharedPreferences);
                // Locale is updated and the preset name translated first, because recreate()
                // rebuilds the activity and this fragment.
                getActivity().recreate();
                break;
            case "menuitems":
                getPlayerActivity().menuFragment.rebuildMenu();
                // The PlayingService listener is static and may be null when the service has no
                // listener registered, so it is checked before sending the new menu state.
                if (PlayingService.menuItemsListener != null) {
                    PlayingService.menuItemsListener.sendMenuVisibility(MenuItemsPrefDialog.getMenuItemsState(getActivity()));
                }
                break;
            case "menuitems_check":
                getPlayerActivity().menuFragment.setSpacerVisible(sharedPreferences.getBoolean("menuitems_check", false));
                break;
            case "lockscreen":
                lockScreenPref.setChecked(sharedPreferences.getBoolean(key, true));
                break;
            case "crossfadeonchange":
                crossFadeLengthPref.setEnabled(sharedPreferences.getBoolean(key, true));
                break;
            case "translatelockscreen":
                boolean translateLockControl = sharedPreferences.getBoolean(key, true);
                translateLockControlPref.setChecked(translateLockControl);
                translateLockWearPref.setChecked(translateLockControl);
                break;
        }
    }

    /**
     * Builds a separate Resources with the same assets and display metrics but another locale.
     * This lets a string be read in a chosen language without changing this fragment's own
     * resources.
     */
    Resources createLocalizedResources(Locale desiredLocale) {
        Resources standardResources = getResources();
        AssetManager assets = standardResources.getAssets();
        DisplayMetrics metrics = standardResources.getDisplayMetrics();
        Configuration config = new Configuration(standardResources.getConfiguration());
        config.locale = desiredLocale;
        return new Resources(assets, metrics, config);
    }

    /**
     * Result of ColorPickerDialog. red carries the full color int, saved as "intColor", and
     * textHex the text shown in the subtitle.
     */
    @Override
    public void onResult(int red, String textHex, int seekBarProgress) {
        elementsColorPref.setSubTitle(textHex);
        // When average color is on, clicks useAverageColorPref in code before the manual color is
        // saved.
        if (settings.getBoolean("averagecolor", true)) useAverageColorPref.onClick(useAverageColorPref);
        // Both keys go in one apply, and the "intColor" change then triggers
        // onSharedPreferenceChanged to rebuild the colors.
        settings.edit().putString("stringColor", textHex).putInt("intColor", red).apply();
    }

    /**
     * Called by each CompoundSeekPref given this fragment as listener in initViews. key picks the
     * action. Only buffer size and crossfade length go to the player; cover quality and cover size
     * only update their subtitle.
     */
    @Override
    public void onSeekChanged(int position, String key, CompoundSeekPref seekPref) {
        switch (key) {
            case "audiobuffersize":
                // The new buffer value goes straight into BASS, and PlayingService is asked to
                // reload the current track with it.
                BASS.BASS_SetConfig(BASS.BASS_CONFIG_BUFFER, position);
                Intent intent = new Intent(getActivity(), PlayingService.class);
                intent.setAction("ru.landaria.player.action.reload_track");
                getActivity().startService(intent);
                break;
            case "coverquality":
                seekPref.setSubTitle(position + "%");
                break;
            case "coversize":
                seekPref.setSubTitle(position + "x" + position);
                break;
            case "crossfadelength":
                seekPref.setSubTitle(position + "ms");
                // Sends the new length to PlayingService as a SettingsChanged action, with the key
                // and int value as extras.
                intent = new Intent(getActivity(), PlayingService.class);
                intent.setAction("ru.landaria.player.action.SettingsChanged");
                intent.putExtra("Landaria.Key", key);
                intent.putExtra("Landaria.SettingsValueint", position);
                getActivity().startService(intent);
                break;
        }
    }

    /**
     * Binds every row, fills subtitles from stored values, and registers click and long-click
     * handlers. settings is assigned first because everything below reads it. The preference
     * listener is registered last, after the fields that onSharedPreferenceChanged touches are
     * set.
     */
    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        settings = App.getPreferences();

        broadcastPref = (CompoundCheckboxPref) view.findViewById(R.id.prefBroadcast);
        downloadArtPhonePref = (CompoundCheckboxPref) view.findViewById(R.id.prefDownloadArtPhone);
        animateListPref = (CompoundListPref) view.findViewById(R.id.prefAnimateList);
        elementsColorPref = (CompoundItemPref) view.findViewById(R.id.prefElementsColor);
        useAverageColorPref = (CompoundCheckboxPref) view.findViewById(R.id.prefUseAverageColor);
        lockScreenPref = (CompoundCheckboxPref) view.findViewById(R.id.prefLockScreen);
        translateLockControlPref = (CompoundCheckboxPref) view.findViewById(R.id.prefTranslateLockControl);
        translateLockWearPref = (CompoundCheckboxPref) view.findViewById(R.id.prefTranslateLockWear);

        // Same rules as compoundListener: with power saving on, each sub-option that is on
        // (default true) disables its dependent rows.
        if (settings.getBoolean("powersaving", false)) {
            if (settings.getBoolean("poweranimations", true))
                animateListPref.setEnabled(false);
            if (settings.getBoolean("powertranslate", true)) {
                broadcastPref.setEnabled(false);
                downloadArtPhonePref.setEnabled(false);
            }
            if (settings.getBoolean("powercolors", true)) useAverageColorPref.setEnabled(false);
        }

        audioPref = (CompoundMainPref) view.findViewById(R.id.prefAudio);
        controlPref = (CompoundMainPref) view.findViewById(R.id.prefControl);
        vkPref = (CompoundMainPref) view.findViewById(R.id.prefVk);
        coversPref = (CompoundMainPref) view.findViewById(R.id.prefCovers);
        othersPref = (CompoundMainPref) view.findViewById(R.id.prefOthers);
        aboutPref = (CompoundMainPref) view.findViewById(R.id.prefAbout);
        dropBoxPref = (CompoundMainPref) view.findViewById(R.id.prefDropBox);
        wearPref = (CompoundMainPref) view.findViewById(R.id.prefWear);

        albumArtFolderPref = (CompoundItemPref) view.findViewById(R.id.prefAlbumArtFolder);
        albumArtFolderPref.setOnClickListener(this);
        albumArtFolderPref.setSubTitle(AlbumArtLoader.getAlbumArtFolder(false));

        powerSavingPref = (CompoundCheckboxPref) view.findViewById(R.id.prefPowerSaving);
        powerSavingPref.setOnClickListener(this);
        powerSavingPref.setOnClickCompoundPref(compoundListener);

        vkFolderPref = (CompoundItemPref) view.findViewById(R.id.prefVkFolder);
        vkFolderPref.setOnClickListener(this);
        vkFolderPref.setSubTitle(TrackFiles.getFolderTracksDir(false));

        dropBoxFolderDownloadPref = (CompoundItemPref) view.findViewById(R.id.prefDropBoxFolderDownload);
        dropBoxFolderDownloadPref.setOnClickListener(this);
        dropBoxFolderDownloadPref.setSubTitle(TrackFiles.getDropboxFolderTracksDownloadDir(false));

        dropBoxFolderPref = (CompoundItemPref) view.findViewById(R.id.prefDropBoxFolder);
        dropBoxFolderPref.setOnClickListener(this);
        dropBoxFolderPref.setSubTitle(TrackFiles.getDropboxFolderTracksDir(false));

        vkLogoutPref = (CompoundItemPref) view.findViewById(R.id.prefVkLogout);

        dropBoxLogoutPref = (CompoundItemPref) view.findViewById(R.id.prefDropBoxLogout);

        scannerPref = (CompoundMainPref) view.findViewById(R.id.prefScanner);

        CompoundListPref languagesPref = (CompoundListPref) view.findViewById(R.id.prefLanguages);
        CompoundListPref encodingsPref = (CompoundListPref) view.findViewById(R.id.prefEncodings);
        scanFolderPref = (CompoundItemPref) view.findViewById(R.id.prefScanFolder);
        scanFolderPref.setOnClickListener(this);
        scanFolderPref.setSubTitle(getScanFolder());
        elementsColorPref.setOnClickListener(this);
        // Used only when "stringColor" was never saved. For example, a theme color 0xFF112233
        // shows as "ff112233".
        String colorDefault = Integer.toHexString(getDefaultColor());
        elementsColorPref.setSubTitle(settings.getString("stringColor", colorDefault));

        CompoundSeekPref bufferSizePref = (CompoundSeekPref) view.findViewById(R.id.prefBufferSize);
        bufferSizePref.setListener(this);

        // The defaults 600, 70 and 1000 here must match the ones each CompoundSeekPref uses, or
        // the first subtitle will differ from the slider.
        int coverSizeProgress = settings.getInt("coversize", 600);
        CompoundSeekPref coverSizePref = (CompoundSeekPref) view.findViewById(R.id.prefCoverSize);
        coverSizePref.setListener(this);
        coverSizePref.setSubTitle(coverSizeProgress + "x" + coverSizeProgress);

        CompoundSeekPref coverQualityPref = (CompoundSeekPref) view.findViewById(R.id.prefCoverQuality);
        coverQualityPref.setListener(this);
        coverQualityPref.setSubTitle(settings.getInt("coverquality", 70) + "%");

        crossFadeLengthPref = (CompoundSeekPref) view.findViewById(R.id.prefCrossFadeLength);
        crossFadeLengthPref.setListener(this);
        crossFadeLengthPref.setSubTitle(settings.getInt("crossfadelength", 1000) + "ms");

        if (VkAccount.getInstance().isLoggedIn()) {
            String userName = VkAccount.getInstance().userName;
            vkLogoutPref.setTitle(getResources().getString(R.string.vk_logout));
            vkLogoutPref.setSubTitle(userName);
        } else {
            vkLogoutPref.setTitle(getString(R.string.authorization));
            vkLogoutPref.setSubTitle(getString(R.string.auth_subtitle));
        }

        if (BoxAccount.getInstance().hasAccessToken()) {
            dropBoxLogoutPref.setTitle(getResources().getString(R.string.vk_logout));
            dropBoxLogoutPref.setSubTitle(BoxAccount.getInstance().userName);
        } else {
            dropBoxLogoutPref.setTitle(getString(R.string.authorization));
            dropBoxLogoutPref.setSubTitle(getString(R.string.auth_subtitle));
        }

        String defaultLanguage = Locale.getDefault().getLanguage();
        languagesPref.setSubTitle(settings.getString("language", defaultLanguage));
        encodingsPref.setSubTitle(getEncoding(settings));

        view.findViewById(R.id.prefEvaluateApp).setOnClickListener(this);
        view.findViewById(R.id.prefContact).setOnClickListener(this);
        view.findViewById(R.id.prefShareApp).setOnClickListener(this);
        view.findViewById(R.id.prefOnSite).setOnClickListener(this);
        view.findViewById(R.id.prefVkImport).setOnClickListener(this);
        view.findViewById(R.id.prefNotifPref).setOnClickListener(this);
        view.findViewById(R.id.prefDropBoxImport).setOnClickListener(this);
        pluginsView = view.findViewById(R.id.prefPlugins);
        pluginsView.setOnClickListener(this);
        refreshPluginUrls();

        View prefLicenses = view.findViewById(R.id.prefLicenses);
        prefLicenses.setOnClickListener(this);
        prefLicenses.setOnLongClickListener(this);
        view.findViewById(R.id.prefContact).setOnLongClickListener(this);
        view.findViewById(R.id.prefFaq).setOnClickListener(this);
        view.findViewById(R.id.prefDropDb).setOnClickListener(this);
        view.findViewById(R.id.prefCoversDeleteCache).setOnClickListener(this);
        view.findViewById(R.id.prefVkDeleteCache).setOnClickListener(this);
        view.findViewById(R.id.prefDropBoxDeleteCache).setOnClickListener(this);
        view.findViewById(R.id.prefSkins).setOnClickListener(this);

        vkLogoutPref.setOnClickListener(this);
        dropBoxLogoutPref.setOnClickListener(this);

        initFolderPref = (CompoundItemPref) view.findViewById(R.id.prefInitFolder);
        initFolderPref.setSubTitle(TrackFiles.getBeginningFolder(false));
        initFolderPref.setOnClickListener(this);

        aboutPref.setTitle(getString(R.string.About) + " v. " + PackageUtils.getAppVersionName(getActivity()));

        keyPref = (CompoundItemPref) view.findViewById(R.id.prefKey);
        keyPref.setOnLongClickListener(this);
        keyPref.setOnClickListener(this);
        SecurePreferences securePreferences = SecurePreferences.getInstance();
        String prefKeyResult = securePreferences.get("promo");
        // The key row is shown only when "promo" is "ok" and the code is not "appoftheday". Its
        // subtitle is the code, or the "bind" value when the code is blank.
        if ("ok".equals(prefKeyResult)) {
            String code = securePreferences.get("code");
            if ("appoftheday".equals(code)) {
                keyPref.setVisibility(View.GONE);
            } else {
                keyPref.setVisibility(View.VISIBLE);
                keyPref.setSubTitle(TrackFiles.isBlank(code) ? securePreferences.get("bind") : code);
            }
        } else {
            keyPref.setVisibility(View.GONE);
        }

        // The vk section follows the plugin state from MenuFragment. The dropBox section is always
        // hidden here.
        vkPref.setVisibility(MenuFragment.isPluginOneEnabled() ? View.VISIBLE : View.GONE);
        dropBoxPref.setVisibility(View.GONE);

        Drawable divider = ResourceUtils.getDrawableOrNull(R.attr.pref_divider_top, getActivity());
        if (divider != null) {
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearRoot);
            linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING);
            linearLayout.setDividerDrawable(divider);
        }
        // Arguments can ask the screen to open the themes dialog or the plugins dialog right away.
        // Themes are checked first, so only one of them opens.
        Bundle args = getArguments();
        if (args != null) {
            if (args.getBoolean("ru.landaria.player.open_themes", false)) {
                String source = args.getString("source");
                getPlayerActivity().showThemeDialog(source);
            } else if (args.getBoolean("ru.landaria.player.open_plugins", false)) {
                showPluginsDialog(args.getString("source"));
            }
        }
        settings.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Called after a language change. A preset_pos of -1 has its preset_name rewritten to the
     * "unsaved" string of the new language, read through createLocalizedResources.
     */
    void applyLanguage(SharedPreferences sharedPreferences) {
        Resources resources = createLocalizedResources(new Locale(getLanguage2()));
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (sharedPreferences.getInt("preset_pos", 0) == -1) {
            editor.putString("preset_name", resources.getString(R.string.unsaved));
        }
        editor.commit();
    }

    /**
     * aboutPref being non-null shows initViews has run; all of these rows are assigned there
     * together.
     */
    private void applyColorFilter(ColorFilter colorFilter) {
        if (aboutPref != null) {
            aboutPref.setColorFilter(colorFilter);
            audioPref.setColorFilter(colorFilter);
            controlPref.setColorFilter(colorFilter);
            vkPref.setColorFilter(colorFilter);
            coversPref.setColorFilter(colorFilter);
            othersPref.setColorFilter(colorFilter);
            scannerPref.setColorFilter(colorFilter);
            dropBoxPref.setColorFilter(colorFilter);
            wearPref.setColorFilter(colorFilter);
        }
    }

    /**
     * Runs the work on THREAD_POOL_EXECUTOR, so several cache clears can run in parallel. The
     * toast shows on the main thread in onPostExecute.
     */
    private void runInBackground(final Runnable runnable) {
        AsyncTask<Runnable, Void, Void> asyncTask = new AsyncTask<Runnable, Void, Void>() {
            @Override
            protected Void doInBackground(Runnable... params) {
                params[0].run();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The success toast is skipped whenever shouldReload() returns true.
                if (!shouldReload())
                    ToastUtils.showShortRes(R.string.successfully);
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, runnable);
    }

    /**
     * Each clear method wraps one PlayerDatabase call in runInBackground. They are also the
     * SureDialog callbacks reconnected in onActivityCreated.
     */
    final void clearVkCache() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                PlayerDatabase.getInstance().clearVkCache();
            }
        });
    }

    final void clearCoversCache() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                PlayerDatabase.getInstance().clearImages();
            }
        });
    }

    final void clearDropBoxCache() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                PlayerDatabase.getInstance().clearDropboxCache();
            }
        });
    }

    /**
     * Checks the tag first so that repeated triggers, such as a click after the argument-driven
     * open in initViews, do not stack a second PluginsDialog.
     */
    private void showPluginsDialog(String source) {
        if (getFragmentManager().findFragmentByTag(PluginsDialog.class.getSimpleName()) == null)
            PluginsDialog.newInstance(source).show(getFragmentManager(), PluginsDialog.class.getSimpleName());
    }

    /**
     * Returns 0 once "intColor" exists. Otherwise it returns the first entry of the theme's
     * default_colors array.
     */
    private int getDefaultColor() {
        return settings.contains("intColor") ? 0 : ResourceUtils.getIntArray2(R.attr.default_colors, getActivity())[0];
    }

    private void setTracksFolder(String tracksFolder) {
        settings.edit().putString("foldertracks", tracksFolder).apply();
        vkFolderPref.setSubTitle(tracksFolder);
    }

    private void setAlbumArtFolder(String albumArtFolder) {
        settings.edit().putString("folderalbumart", albumArtFolder).apply();
        albumArtFolderPref.setSubTitle(albumArtFolder);
    }

    /**
     * Recomputes the static average-color flag and redraws colors. It reads powerSaving from the
     * PrefActivity, so "powersaving" updates that field before calling here.
     */
    private void applyAverageColor(SharedPreferences sharedPreferences) {
        PrefActivity prefActivity = getPrefActivity();
        // Enabled only when "averagecolor" is on and power saving does not cover colors. For
        // example, averagecolor=true, powerSaving=true and powercolors=true gives false; setting
        // powercolors=false gives true.
        AbsMainActivity.averageColorEnabled = sharedPreferences.getBoolean("averagecolor", true)
                && (!prefActivity.powerSaving || !sharedPreferences.getBoolean("powercolors", true));
        AbsMainActivity.initColors(false, prefActivity);
        prefActivity.addStatusBarDrawable();
    }
}
