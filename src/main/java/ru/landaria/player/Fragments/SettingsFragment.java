/*
 * Builds the player's settings screen: each preference row from the layout is bound to a value in
 * the shared "main_pref" store, and clicks open choosers and dialogs whose results are written
 * back. onClick dispatches by view id to folder, colour, confirmation, theme, plugin or
 * power-saving dialogs, and their callbacks (onFolderChosen, onColorPicked, DeleteConfirmListener,
 * powerSavingListener) store the chosen value and refresh the row's subtitle. onActivityCreated
 * registers the fragment as back-press and account listener and re-attaches listeners to dialogs
 * found again by tag after recreation; onDestroyView undoes those registrations. Static helpers
 * give other code the same store and the default tag encoding.
 */
package ru.landaria.player.Fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Toast;

import com.un4seen.bass.BASS;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;

import ru.landaria.player.Activities.NotifPrefActivity;
import ru.landaria.player.App;
import ru.landaria.player.AppConstants;
import ru.landaria.player.BackPressListener;
import ru.landaria.player.R;
import ru.landaria.player.Apis.LandariaApi;
import ru.landaria.player.Datas.BoxAccount;
import ru.landaria.player.Datas.LandariaDialogData;
import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.Dialogs.BoundKeyDialog;
import ru.landaria.player.Dialogs.BuyDialog;
import ru.landaria.player.Dialogs.ColorPickerDialog;
import ru.landaria.player.Dialogs.ColorPickerListener;
import ru.landaria.player.Dialogs.DeleteConfirmListener;
import ru.landaria.player.Dialogs.FAQDialog;
import ru.landaria.player.Dialogs.FolderChooserListener;
import ru.landaria.player.Dialogs.FoldersChooserDialog;
import ru.landaria.player.Dialogs.LicenseDialog;
import ru.landaria.player.Dialogs.PluginsDialog;
import ru.landaria.player.Dialogs.PowerSavingDialog;
import ru.landaria.player.Dialogs.PowerSavingListener;
import ru.landaria.player.Dialogs.RememberBuyDialog;
import ru.landaria.player.Dialogs.SeekPrefListener;
import ru.landaria.player.Dialogs.SureDialog;
import ru.landaria.player.Dialogs.ThemeChangeListener;
import ru.landaria.player.Dialogs.ThemeDialog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.SecurePreferences;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.utils.PackageUtils;
import ru.landaria.player.utils.AlbumArtLoader;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.Utils.DownloadPathUtils;
import ru.landaria.player.utils.IntentUtils;
import ru.landaria.player.utils.StorageUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.Views.Compound.CompoundCheckboxPref;
import ru.landaria.player.Views.Compound.CompoundItemPref;
import ru.landaria.player.Views.Compound.CompoundListPref;
import ru.landaria.player.Views.Compound.CompoundMainPref;
import ru.landaria.player.Views.Compound.CompoundPrefListener;
import ru.landaria.player.Views.Compound.CompoundSeekPref;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener,
        SeekPrefListener, ColorPickerListener, FolderChooserListener, AccountListener, BackPressListener {
    /**
     * Rows whose title or subtitle changes after a dialog result or an account callback, so they
     * are kept as fields rather than looked up once.
     */
    private CompoundItemPref vkLogoutPref;
    private CompoundItemPref dropBoxLogoutPref;
    private CompoundItemPref dropBoxFolderPref;
    private CompoundItemPref dropBoxFolderDownloadPref;
    private CompoundItemPref vkFolderPref;
    private CompoundItemPref initFolderPref;
    private CompoundItemPref scanFolderPref;
    private CompoundItemPref elementsColorPref;
    private CompoundItemPref albumArtFolderPref;
    private CompoundItemPref keyPref;
    /**
     * Section header rows; applyColorFilter tints all of them together.
     */
    private CompoundMainPref coversPref;
    private CompoundMainPref vkPref;
    private CompoundMainPref dropBoxPref;
    private CompoundMainPref controlPref;
    private CompoundMainPref audioPref;
    private CompoundMainPref scannerPref;
    private CompoundMainPref othersPref;
    private CompoundMainPref aboutPref;
    private CompoundMainPref wearPref;
    /**
     * Rows whose enabled state follows the power-saving sub-options; onViewCreated,
     * powerSavingListener and compoundPrefListener all toggle them and must use the same mapping.
     */
    CompoundCheckboxPref broadcastPref;
    CompoundCheckboxPref useAverageColorPref;
    CompoundCheckboxPref downloadArtPhonePref;
    CompoundCheckboxPref powerSavingPref;
    CompoundListPref animateListPref;
    /**
     * The "main_pref" store, loaded at the start of onViewCreated; most reads and writes in this
     * fragment go through it, so it is null until the view has been created.
     */
    SharedPreferences prefs;

    @Override
    public int getLayoutId() {
        return R.layout.preferences;
    }

    /**
     * Folder used for music scanning, "/" when none was ever chosen; onFolderChosen writes it
     * under request code 925.
     */
    public static String getScanFolder() {
        return getMainPreferences().getString("scanfolder", "/");
    }

    /**
     * Both accessors open the same "main_pref" file; getMainPreferences needs no context because
     * it goes through App.get(), so static code can call it.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("main_pref", Context.MODE_MULTI_PROCESS);
    }

    public static SharedPreferences getMainPreferences() {
        return App.get().getSharedPreferences("main_pref", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Returns the display label of the tag encoding, such as "Russian - Cp1251", while getEncoding
     * returns only the charset part. With nothing stored it falls back to the stored language or
     * the system language: "ru" gives "Russian - Cp1251" and anything else gives "Default".
     */
    public static String getEncodingName(SharedPreferences preferences) {
        String encoding = preferences.getString("encoding", null);

        if (encoding == null) {
            String localeLang = preferences.getString("language", Locale.getDefault().getLanguage());

            if (localeLang == null)
                return "Default";

            // A language entry containing a dash is read as "label - code" and only the part after
            // " - " is kept, so "Russian - ru" becomes "ru".
            if (localeLang.contains("-"))
                localeLang = localeLang.split(" - ")[1];

            // Russian users get Cp1251 as the default tag encoding
            if (localeLang.equals("ru")) {
                encoding = "Russian - Cp1251";
                // The derived default is persisted, so later calls of either encoding helper read
                // it back directly instead of deriving it again.
                preferences.edit().putString("encoding", encoding).apply();
                return encoding;
            }
            return "Default";
        }
        return encoding;
    }

    /**
     * Returns only the charset name, e.g. stored "Russian - Cp1251" gives "Cp1251"; null means no
     * explicit encoding, where getEncodingName would say "Default". Whichever helper runs first
     * writes the same "Russian - Cp1251" default for "ru".
     */
    public static String getEncoding(SharedPreferences preferences) {
        String encoding = preferences.getString("encoding", null);

        if (encoding == null) {
            String localeLang = preferences.getString("language", Locale.getDefault().getLanguage());

            if (localeLang == null)
                return null;

            if (localeLang.contains("-"))
                localeLang = localeLang.split(" - ")[1];
            if (localeLang.equals("ru")) {
                encoding = "Russian - Cp1251";
                preferences.edit().putString("encoding", encoding).apply();
                return "Cp1251";
            }
            return null;
        } else if (encoding.contains("-")) {
            return encoding.split(" - ")[1];
        } else
            return null;
    }

    /**
     * Binds every row and fills its subtitle from stored values, using the defaults listed here
     * when a key is absent; prefs must be loaded first because nearly every later step reads it.
     */
    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        prefs = getPreferences(getActivity());

        downloadArtPhonePref = (CompoundCheckboxPref) view.findViewById(R.id.prefDownloadArtPhone);
        broadcastPref = (CompoundCheckboxPref) view.findViewById(R.id.prefBroadcast);
        animateListPref = (CompoundListPref) view.findViewById(R.id.prefAnimateList);
        elementsColorPref = (CompoundItemPref) view.findViewById(R.id.prefElementsColor);
        useAverageColorPref = (CompoundCheckboxPref) view.findViewById(R.id.prefUseAverageColor);

        // With power saving on, each sub-option (true when never set) disables the rows it covers:
        // animations the list-animation row, translate the broadcast and phone-art rows, colors
        // the average-colour row.
        if (prefs.getBoolean("powersaving", false)) {
            if (prefs.getBoolean("poweranimations", true)) {
                animateListPref.setEnabled(false);
            }

            if (prefs.getBoolean("powertranslate", true)) {
                broadcastPref.setEnabled(false);
                downloadArtPhonePref.setEnabled(false);
            }

            if (prefs.getBoolean("powercolors", true)) {
                useAverageColorPref.setEnabled(false);
            }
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
        // The plain click opens PowerSavingDialog, while the compound listener reacts to the
        // checkbox's own value change.
        powerSavingPref.setOnClickListener(this);
        powerSavingPref.setOnClickCompoundPref(compoundPrefListener);

        vkFolderPref = (CompoundItemPref) view.findViewById(R.id.prefVkFolder);
        vkFolderPref.setOnClickListener(this);
        vkFolderPref.setSubTitle(DownloadPathUtils.getVkFolder(false));

        dropBoxFolderDownloadPref = (CompoundItemPref) view.findViewById(R.id.prefDropBoxFolderDownload);
        dropBoxFolderDownloadPref.setOnClickListener(this);
        dropBoxFolderDownloadPref.setSubTitle(DownloadPathUtils.getDropBoxDownloadFolder(false));

        dropBoxFolderPref = (CompoundItemPref) view.findViewById(R.id.prefDropBoxFolder);
        dropBoxFolderPref.setOnClickListener(this);
        dropBoxFolderPref.setSubTitle(DownloadPathUtils.getDropBoxFolder(false));

        vkLogoutPref = (CompoundItemPref) view.findViewById(R.id.prefVkLogout);
        dropBoxLogoutPref = (CompoundItemPref) view.findViewById(R.id.prefDropBoxLogout);

        scannerPref = (CompoundMainPref) view.findViewById(R.id.prefScanner);

        CompoundListPref languagesPref = (CompoundListPref) view.findViewById(R.id.prefLanguages);
        CompoundListPref encodingsPref = (CompoundListPref) view.findViewById(R.id.prefEncodings);
        scanFolderPref = (CompoundItemPref) view.findViewById(R.id.prefScanFolder);
        scanFolderPref.setOnClickListener(this);
        scanFolderPref.setSubTitle(getScanFolder());
        elementsColorPref.setOnClickListener(this);
        // The colour subtitle falls back to the hex of getDefaultColor; stringColor and intColor
        // are written together in onColorPicked, so the fallback is used only when neither exists.
        elementsColorPref.setSubTitle(prefs.getString("stringColor", Integer.toHexString(getDefaultColor())));

        ((CompoundSeekPref) view.findViewById(R.id.prefBufferSize)).setListener(this);

        // Cover size, quality and crossfade show defaults of 600, 70 and 1000 until a value is
        // stored, formatted as onSeekValueChanged formats them, e.g. 600 becomes "600x600".
        int coverSize = prefs.getInt("coversize", 600);
        CompoundSeekPref coverSizePref = (CompoundSeekPref) view.findViewById(R.id.prefCoverSize);
        coverSizePref.setListener(this);
        coverSizePref.setSubTitle(coverSize + "x" + coverSize);

        CompoundSeekPref coverQualityPref = (CompoundSeekPref) view.findViewById(R.id.prefCoverQuality);
        coverQualityPref.setListener(this);
        coverQualityPref.setSubTitle(prefs.getInt("coverquality", 70) + "%");

        CompoundSeekPref crossFadePref = (CompoundSeekPref) view.findViewById(R.id.prefCrossFadeLength);
        crossFadePref.setListener(this);
        crossFadePref.setSubTitle(prefs.getInt("crossfadelength", 1000) + "ms");

        // Logged in shows the logout title with the user name; otherwise the authorization prompt.
        // onClick and the account callbacks set the same pairs of strings.
        if (VkAccount.getInstance().isLoggedIn()) {
            String vkUserName = VkAccount.getInstance().userName;
            vkLogoutPref.setTitle(getResources().getString(R.string.vk_logout));
            vkLogoutPref.setSubTitle(vkUserName);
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

        // The language subtitle shows the raw stored value, or the system language code when none
        // is stored.
        languagesPref.setSubTitle(prefs.getString("language", Locale.getDefault().getLanguage()));

        encodingsPref.setSubTitle(getEncodingName(prefs));

        view.findViewById(R.id.prefEvaluateApp).setOnClickListener(this);
        view.findViewById(R.id.prefContact).setOnClickListener(this);
        view.findViewById(R.id.prefShareApp).setOnClickListener(this);
        view.findViewById(R.id.prefOnSite).setOnClickListener(this);
        view.findViewById(R.id.prefVkImport).setOnClickListener(this);
        view.findViewById(R.id.prefNotifPref).setOnClickListener(this);
        view.findViewById(R.id.prefDropBoxImport).setOnClickListener(this);
        view.findViewById(R.id.prefPlugins).setOnClickListener(this);

        // Licenses, contact and key rows also take long clicks, handled by onLongClick.
        View licensesView = view.findViewById(R.id.prefLicenses);
        licensesView.setOnClickListener(this);
        licensesView.setOnLongClickListener(this);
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
        initFolderPref.setSubTitle(DownloadPathUtils.getBeginningFolder(false));
        initFolderPref.setOnClickListener(this);

        aboutPref.setTitle(getString(R.string.About) + " v. " + PackageUtils.getAppVersionName(getActivity()));

        keyPref = (CompoundItemPref) view.findViewById(R.id.prefKey);
        keyPref.setOnLongClickListener(this);
        keyPref.setOnClickListener(this);

        // The key row is shown only when "promo" is "ok" and the code is not "appoftheday"; its
        // subtitle is the code, or the "bind" value when the code is empty.
        SecurePreferences calibrationPrefs = new SecurePreferences(getActivity());
        String isPromo = calibrationPrefs.getString("promo");
        if ("ok".equals(isPromo)) {
            String code = calibrationPrefs.getString("code");
            if ("appoftheday".equals(code)) {
                keyPref.setVisibility(View.GONE);
            } else {
                keyPref.setVisibility(View.VISIBLE);
                keyPref.setSubTitle(DownloadPathUtils.isEmpty(code) ? calibrationPrefs.getString("bind") : code);
            }
        } else
            keyPref.setVisibility(View.GONE);

        // The Vk and DropBox sections follow MenuFragment's switches, while the wear section is
        // always shown.
        vkPref.setVisibility(MenuFragment.isVkEnabled(getActivity()) ? View.VISIBLE : View.GONE);
        dropBoxPref.setVisibility(MenuFragment.isDropBoxEnabled(getActivity()) ? View.VISIBLE : View.GONE);
        wearPref.setVisibility(View.VISIBLE);

        // Callers can ask for the themes or plugins dialog to open at once; if both flags are set
        // only themes opens.
        Bundle args = getArguments();
        if (args != null) {
            if (args.getBoolean("ru.landaria.player.open_themes", false)) {
                openThemes();
            } else if (args.getBoolean("ru.landaria.player.open_plugins", false)) {
                openPlugins();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bar_settings, menu);
    }

    /**
     * Tinting is skipped until onViewCreated has bound the header rows; aboutPref stands for all
     * of them because they are assigned together in that method.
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

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        applyColorFilter(colorFilter);
    }

    /**
     * Counterpart of onActivityCreated: detaches the account listener and the back-press listener
     * so the activity stops calling into this fragment's rows after its view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        AppConstants activity = getMainActivity();
        if (activity != null) {
            if (activity.accountManager != null)
                activity.accountManager.setAccountListener((AccountListener) null);
            activity.removeBackPressListener(this);
        }
    }


    /**
     * Handles a result under code 835, the same request code used for the album-art folder
     * chooser; other codes and non-OK results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                  Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 835:
                    if (resultData != null) {
                        Uri uri = resultData.getData();
                        if (uri != null) {
                            AppLog.logInfo("Uri: " + uri.toString());
                            // Only the read and write grant bits of the returned intent are kept
                            // and passed to takePersistableUriPermission so access to the URI
                            // lasts beyond this session; the URI string is then stored as the
                            // album-art folder.
                            int takeFlags = (resultData.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) | (resultData.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                            saveAlbumArtFolder(uri.toString());
                        }
                    }
            }
        }
    }

    /**
     * Registers this fragment with the main activity for back presses and account events;
     * onDestroyView removes both.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppConstants activity = getMainActivity();
        activity.addBackPressListener((BackPressListener) this);
        activity.accountManager.setAccountListener(this);

        // Restored dialogs are new instances on which setListener has not been called, so each one
        // found by its tag gets its listener again here.
        if (savedInstanceState != null) {
            // Re-attach listeners to dialogs restored after recreation
            FoldersChooserDialog foldersChooserDialog = (FoldersChooserDialog) getFragmentManager().findFragmentByTag("FoldersChooserDialog");
            if (foldersChooserDialog != null)
                foldersChooserDialog.setListener(this);
            ColorPickerDialog colorPickerDialog = (ColorPickerDialog) getFragmentManager().findFragmentByTag("ColorPickerDialog");
            if (colorPickerDialog != null)
                colorPickerDialog.setListener(this);
            SureDialog sureDialog = (SureDialog) getFragmentManager().findFragmentByTag("SureDialog");
            // The SureDialog's pref key tells which cache it was confirming; the three keys match
            // those passed in onClick, so the restored dialog clears the same cache.
            if (sureDialog != null && null != sureDialog.getPrefKey()) {
                switch (sureDialog.getPrefKey()) {
                    case "vkDeleteNoAsk":
                        sureDialog.setListener(new DeleteConfirmListener() {
                            @Override
                            public void onConfirm(int positionOnList) {
                                clearVkCache();
                            }
                        });
                        break;
                    case "coversDeleteNoAsk":
                        sureDialog.setListener(new DeleteConfirmListener() {
                            @Override
                            public void onConfirm(int positionOnList) {
                                clearCoversCache();
                            }
                        });
                        break;
                    case "dropBoxDeleteNoAsk":
                        sureDialog.setListener(new DeleteConfirmListener() {
                            @Override
                            public void onConfirm(int positionOnList) {
                                clearDropBoxCache();
                            }
                        });
                        break;
                }
            }
            PowerSavingDialog powerSavingDialog = (PowerSavingDialog) getFragmentManager().findFragmentByTag("PowerSavingDialog");

            if (powerSavingDialog != null) {
                powerSavingDialog.setListener(powerSavingListener);
            }
        }

        // The scroll view's top padding is the action bar height, plus the status bar height when
        // the bar is translucent, so content starts below both.
        View root = getView();
        if (root != null) {
            int actionBarSize = ResourceUtils.getDimensionPixelSize2(android.R.attr.actionBarSize, activity);
            if (activity.hasTranslucentBar)
                AppConstants.setTopPadding(root.findViewById(R.id.scrollView), actionBarSize + activity.statusBarHeight);
            else
                AppConstants.setTopPadding(root.findViewById(R.id.scrollView), actionBarSize);
        }
    }

    /**
     * Runs the task on the thread pool executor, so several clears can run at the same time; the
     * success toast runs on the main thread and is skipped once the activity is gone.
     */
    private void runInBackground(Runnable runnable) {
        new AsyncTask<Runnable, Void, Void>() {
            @Override
            protected Void doInBackground(Runnable... runnable) {
                runnable[0].run();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (!isActivityGone())
                    ToastUtils.showShortRes(R.string.successfully);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, runnable);
    }

    /**
     * The three clear methods are reached both from onClick and from the SureDialog listeners
     * rebuilt in onActivityCreated.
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
     * Listener given to every PowerSavingDialog. onPowerSavingChanged mirrors the main switch into
     * the checkbox; onItemChanged enables a row unless power saving and that item are both on,
     * e.g. powersaving true with itemChecked true disables it, and either false enables it.
     */
    private final PowerSavingListener powerSavingListener = new PowerSavingListener() {
        @Override
        public void onPowerSavingChanged(boolean enabled) {
            powerSavingPref.setChecked(enabled);
        }

        @Override
        public void onItemChanged(String key, boolean itemChecked, boolean powersaving) {
            boolean enableItem = !(powersaving && itemChecked);
            switch (key) {
                case "poweranimations":
                    animateListPref.setEnabled(enableItem);
                    break;
                case "powertranslate":
                    broadcastPref.setEnabled(enableItem);
                    downloadArtPhonePref.setEnabled(enableItem);
                    break;
                case "powercolors":
                    useAverageColorPref.setEnabled(enableItem);
                    break;
            }
        }
    };

    /**
     * Fires when the power-saving checkbox itself changes; value is its new state. For each
     * sub-option still true in prefs (true when absent) the rows are disabled when value is true
     * and re-enabled when false.
     */
    private final CompoundPrefListener compoundPrefListener = new CompoundPrefListener() {
        @Override
        public void onCompoundPrefClick(String key, boolean value) {
            if (prefs.getBoolean("poweranimations", true))
                animateListPref.setEnabled(!value);
            if (prefs.getBoolean("powertranslate", true)) {
                broadcastPref.setEnabled(!value);
                downloadArtPhonePref.setEnabled(!value);
            }
            if (prefs.getBoolean("powercolors", true))
                useAverageColorPref.setEnabled(!value);
        }
    };

    /**
     * Shared by all three long-click rows and never reset, so long clicks on one row advance the
     * steps of the others.
     */
    private int clickCounter = 0;

    /**
     * Dispatches by view id; each case opens its dialog or activity or performs its action
     * directly.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.prefEvaluateApp:
                a(IntentUtils.buildMarketIntent(getActivity().getPackageName(), false));
                break;
            case R.id.prefLicenses:
                LicenseDialog.newInstance(1).show(getFragmentManager(), "LicenseDialog");
                break;
            case R.id.prefFaq:
                FAQDialog.newInstance(false).show(getFragmentManager(), FAQDialog.class.getSimpleName());
                break;
            case R.id.prefDropDb:
                // The database drop is refused while WorkerThread.running is set; after the drop,
                // the stored scan time goes back to 0, as a scan-folder change also does.
                if (WorkerThread.running) {
                    ToastUtils.showShortRes(R.string.please_wait);
                    break;
                }
                PlaylistDatabase.getInstance().clearDatabase();
                prefs.edit().putLong("oldscantime", 0).apply();
                ToastUtils.showShort(getString(R.string.successfully));
                break;
            case R.id.prefAlbumArtFolder:
                // Each folder chooser gets its own request code, which onFolderChosen uses to pick
                // the key to write; all share the "FoldersChooserDialog" tag so onActivityCreated
                // can find and re-attach them.
                FoldersChooserDialog dialogAlbumArtFolder = FoldersChooserDialog.newInstance(
                        835,
                        AlbumArtLoader.getAlbumArtFolder(false), true);
                dialogAlbumArtFolder.setListener(this);
                dialogAlbumArtFolder.show(getFragmentManager(), "FoldersChooserDialog");
                break;
            case R.id.prefCoversDeleteCache:
                // The confirmation is skipped when the matching "NoAsk" key is true; the same key
                // is handed to SureDialog so a restored dialog can be matched to its cache in
                // onActivityCreated.
                if (prefs.getBoolean("coversDeleteNoAsk", false)) {
                    clearCoversCache();
                } else {
                    SureDialog dialog = SureDialog.newInstance("coversDeleteNoAsk",
                            getString(R.string.DeleteCoversCache), 0);
                    dialog.setListener(new DeleteConfirmListener() {
                        @Override
                        public void onConfirm(int positionOnList) {
                            clearCoversCache();
                        }
                    });

                    dialog.show(getFragmentManager(), "SureDialog");
                }
                break;
            case R.id.prefVkImport:
                getMainActivity().importVk();
                break;
            case R.id.prefDropBoxImport:
                getMainActivity().importDropBox(DownloadPathUtils.getDropBoxPath(),
                        DownloadPathUtils.getDropBoxDownloadFolder(false), DownloadPathUtils.getDropBoxFolder(false));
                break;
            case R.id.prefInitFolder:
                FoldersChooserDialog dialog = FoldersChooserDialog.newInstance(
                        974,
                        DownloadPathUtils.getBeginningFolder(false), false);
                dialog.setListener(this);
                dialog.show(getFragmentManager(), "FoldersChooserDialog");
                break;
            case R.id.prefScanFolder:
                FoldersChooserDialog scanFolderDialog = FoldersChooserDialog.newInstance(
                        925,
                        getScanFolder(), false);
                scanFolderDialog.setListener(this);
                scanFolderDialog.show(getFragmentManager(), "FoldersChooserDialog");
                break;
            case R.id.prefVkFolder:
                FoldersChooserDialog dialog2 = FoldersChooserDialog.newInstance(
                        893,
                        DownloadPathUtils.getVkFolder(false), true);
                dialog2.setListener(this);
                dialog2.show(getFragmentManager(), "FoldersChooserDialog");
                break;
            case R.id.prefDropBoxFolderDownload:
                FoldersChooserDialog dialog2drop = FoldersChooserDialog.newInstance(
                        567,
                        DownloadPathUtils.getDropBoxDownloadFolder(false), true);
                dialog2drop.setListener(this);
                dialog2drop.show(getFragmentManager(), "FoldersChooserDialog");
                break;
            case R.id.prefDropBoxFolder:
                FoldersChooserDialog dialog3drop = FoldersChooserDialog.newInstance(
                        741,
                        DownloadPathUtils.getDropBoxFolder(false), true);
                dialog3drop.setListener(this);
                dialog3drop.show(getFragmentManager(), "FoldersChooserDialog");
                break;
            case R.id.prefVkDeleteCache:
                if (prefs.getBoolean("vkDeleteNoAsk", false)) {
                    clearVkCache();
                } else {
                    SureDialog dialog21 = SureDialog.newInstance("vkDeleteNoAsk",
                            getString(R.string.DeleteVkCache), 0);
                    dialog21.setListener(new DeleteConfirmListener() {
                        @Override
                        public void onConfirm(int positionOnList) {
                            clearVkCache();
                        }
                    });

                    dialog21.show(getFragmentManager(), "SureDialog");
                }
                break;
            case R.id.prefDropBoxDeleteCache:
                if (prefs.getBoolean("dropBoxDeleteNoAsk", false)) {
                    clearDropBoxCache();
                } else {
                    SureDialog dialog22 = SureDialog.newInstance("dropBoxDeleteNoAsk",
                            getString(R.string.DeleteVkCache), 0);
                    dialog22.setListener(new DeleteConfirmListener() {
                        @Override
                        public void onConfirm(int positionOnList) {
                            clearDropBoxCache();
                        }
                    });

                    dialog22.show(getFragmentManager(), "SureDialog");
                }
                break;
            case R.id.prefOnSite:
                // Stored utm values, or "mobile" and "app" by default, are appended as query
                // parameters.
                String utmSource = prefs.getString("utm_source", "mobile");
                String utmMedium = prefs.getString("utm_medium", "app");
                try {
                    a(IntentUtils.buildViewIntent("http://shop.example/buy/?utm_source=" + utmSource + "&utm_medium=" + utmMedium));
                } catch (ActivityNotFoundException ex) {
                    ToastUtils.showShortRes(R.string.fnct_not_available);
                }
                break;
            case R.id.prefContact:
                // Opens a chooser for a mail intent with a fixed recipient; a missing handler only
                // produces a toast.
                Intent lanaspPintent = new Intent(Intent.ACTION_SEND);
                lanaspPintent.setType("message/rfc822");
                lanaspPintent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
                try {
                    startActivity(Intent.createChooser(lanaspPintent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), getString(R.string.fnct_not_available), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.prefVkLogout:
                // Logging out resets the row to the authorization prompt first; logging in leaves
                // the row to onVkLoggedIn and onVkUserName.
                AppConstants activity = getMainActivity();
                if (VkAccount.getInstance().isLoggedIn()) {
                    vkLogoutPref.setTitle(getString(R.string.authorization));
                    vkLogoutPref.setSubTitle(getString(R.string.auth_subtitle));
                    activity.accountManager.logoutVk(activity);
                } else
                    activity.accountManager.loginVk();
                break;
            case R.id.prefDropBoxLogout:
                // Same pattern as the Vk row, driven by BoxAccount's token and the DropBox
                // callbacks.
                AppConstants activityDropBox = getMainActivity();
                if (BoxAccount.getInstance().hasAccessToken()) {
                    dropBoxLogoutPref.setTitle(getString(R.string.authorization));
                    dropBoxLogoutPref.setSubTitle(getString(R.string.auth_subtitle));
                    activityDropBox.accountManager.logoutDropBox(activityDropBox);
                } else
                    activityDropBox.accountManager.loginDropBox();
                break;
            case R.id.prefKey:
                BoundKeyDialog.newInstance(true).show(getActivity().getSupportFragmentManager(), "BoundKeyDialog");
                break;
            case R.id.prefShareApp:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Checks that some activity can handle a plain-text send before adding the store
                // link; otherwise an error toast is shown.
                if (!IntentUtils.isIntentResolvable(getActivity(), shareIntent)) {
                    ToastUtils.showShortRes(R.string.error);
                    break;
                }
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                startActivity(shareIntent);
                break;
            case R.id.prefNotifPref:
                Intent intentSettings = new Intent(getActivity(), NotifPrefActivity.class);
                getActivity().startActivity(intentSettings);
                break;
            case R.id.prefSkins:
                openThemes();
                break;
            case R.id.prefPlugins:
                openPlugins();
                break;
            case R.id.prefElementsColor:
                // The picker starts from the stored intColor, or from the theme default when none
                // is stored.
                int color = getDefaultColor();
                ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(
                        prefs.getInt("intColor", color), 0, false);
                colorPickerDialog.setListener(this);
                colorPickerDialog.show(getFragmentManager(), "ColorPickerDialog");
                break;
            case R.id.prefPowerSaving:
                // A new PowerSavingDialog is created on each click; its tag lets onActivityCreated
                // re-attach powerSavingListener after recreation.
                PowerSavingDialog powerSavingDialog = new PowerSavingDialog();
                powerSavingDialog.setListener(powerSavingListener);
                powerSavingDialog.show(getFragmentManager(), "PowerSavingDialog");
                break;
        }
    }

    /**
     * The tag check keeps a second copy from opening when arguments and a click both ask for
     * themes; showAllowingStateLoss commits even after state has been saved.
     */
    private void openThemes() {
        if (getFragmentManager().findFragmentByTag(ThemeDialog.class.getSimpleName()) == null) {
            ThemeDialog themeDialog = new ThemeDialog();
            // The main activity must implement ThemeChangeListener for this cast to succeed.
            themeDialog.setListener((ThemeChangeListener) getMainActivity());
            themeDialog.showAllowingStateLoss(getFragmentManager(), ThemeDialog.class.getSimpleName());
        }
    }

    /**
     * Same tag guard as openThemes, for the plugins dialog.
     */
    private void openPlugins() {
        if (getFragmentManager().findFragmentByTag(PluginsDialog.class.getSimpleName()) == null) {
            PluginsDialog pluginsDialog = new PluginsDialog();
            pluginsDialog.showAllowingStateLoss(getFragmentManager(), PluginsDialog.class.getSimpleName());
        }
    }

    /**
     * Returns the theme's first default colour only when no intColor is stored and 0 otherwise;
     * callers then read intColor with this as fallback, so the 0 is never used as a colour.
     */
    private int getDefaultColor() {
        return !prefs.contains("intColor")
                ? ResourceUtils.getIntArray2(R.attr.default_colors, getActivity())[0]
                : 0;
    }

    // Hidden debug actions, unlocked by repeated long clicks
    @Override
    public boolean onLongClick(View v) {
        // Licenses long clicks step through the shared counter: at 0 it only counts, 1 shows the
        // storage volumes, 2 opens RememberBuyDialog, and from 3 on each long click sets the ad
        // URL and opens BuyDialog.
        switch (v.getId()) {
            case R.id.prefLicenses:
                if (clickCounter == 1) {
                    Toast.makeText(getActivity(), "List of root folders = " + StorageUtils.getAllVolumes(),
                            Toast.LENGTH_LONG).show();
                    clickCounter++;
                } else if (clickCounter == 2) {
                    clickCounter++;
                    String dialogText = "? days";
                    RememberBuyDialog.newInstance(dialogText).show(
                            getFragmentManager(), RememberBuyDialog.class.getSimpleName());
                } else if (clickCounter >= 3) {
                    // This replaces the static ad URL for the rest of the process.
                    LandariaApi.adUrl = "http://shop.example/api/ad_228test.php";
                    BuyDialog.newInstance(false, null, "settings").show(getFragmentManager(), BuyDialog.class.getSimpleName());
                } else
                    clickCounter++;
                break;
            case R.id.prefKey:
                // From the second step on, the key is cleared by setting "promo" to "no" and
                // "code" to empty; the row stays visible with a "No key!" subtitle until the view
                // is rebuilt.
                if (clickCounter >= 2) {
                    SecurePreferences calibrationPrefs = new SecurePreferences(getActivity());
                    calibrationPrefs.putString("promo", "no");
                    calibrationPrefs.putString("code", "");
                    keyPref.setSubTitle("No key!");
                } else
                    clickCounter++;
                break;
            case R.id.prefContact:
                // At step 1 the stored dialog data and its check time are removed with commit,
                // which writes synchronously.
                if (clickCounter == 1) {
                    getMainPreferences().edit()
                            .remove("show_dialog_ids_0")
                            .remove("check_dialog_last_time")
                            .remove("landaria_dialog_json")
                            .commit();
                    clickCounter++;
                } else {
                    if (clickCounter >= 2) {
                        // From step 2 on, dialogs are fetched on a new thread; the JSON is parsed
                        // before it is stored, so a parse failure leaves the stored copy untouched
                        // and only prints the trace.
                        Thread dwnldDialog = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String json = LandariaApi.fetchDialogs(true);
                                    LandariaDialogData.parseList(json);
                                    prefs.edit().putString("landaria_dialog_json", json)
                                            .putLong("check_dialog_last_time", System.currentTimeMillis())
                                            .commit();
                                } catch (IOException | JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        });
                        dwnldDialog.start();
                    } else
                        clickCounter++;
                }
                break;
        }
        // Returning true consumes the long click so no regular click follows.
        return true;
    }

    /**
     * Stores the picked colour as both hex string and int. While "averagecolor" is on (true when
     * absent) a click is performed on the average-colour row first.
     */
    @Override
    public void onColorPicked(int intColor, String hexColor, int position) {
        elementsColorPref.setSubTitle(hexColor);
        if (prefs.getBoolean("averagecolor", true))
            useAverageColorPref.onClick(useAverageColorPref);
        prefs.edit().putString("stringColor", hexColor).putInt("intColor", intColor).apply();
    }

    /**
     * Maps each request code from onClick to its key: 974 beginning folder, 835 album art, 925
     * scan folder, 893 tracks folder, 741 and 567 the two DropBox folders; unknown codes are
     * ignored.
     */
    @Override
    public void onFolderChosen(String path, int requestCode) {
        if (requestCode == 974) {
            // The "beginningfolder_set" flag is stored alongside the path.
            prefs.edit().putString("beginningfolder", path).putBoolean("beginningfolder_set", true).apply();
            initFolderPref.setSubTitle(path);
        } else if (requestCode == 835) {
            saveAlbumArtFolder(path);
        } else if (requestCode == 925) {
            // Changing the scan folder also resets the stored scan time to 0, as the database drop
            // does.
            prefs.edit().putString("scanfolder", path).putLong("oldscantime", 0).apply();
            scanFolderPref.setSubTitle(path);
        } else if (requestCode == 893) {
            saveTracksFolder(path);
        } else if (requestCode == 741) {
            prefs.edit().putString("dropboxfoldertracks", path).apply();
            dropBoxFolderPref.setSubTitle(path);
        } else if (requestCode == 567) {
            prefs.edit().putString("dropboxfoldertracks_download", path).apply();
            dropBoxFolderDownloadPref.setSubTitle(path);
        }
    }

    /**
     * Cover size and quality only update the subtitle here. The buffer size is applied to BASS in
     * this process, then the service is asked to reload the track; crossfade length is sent to the
     * service as key and value extras. Other keys are ignored.
     */
    @Override
    public void onSeekValueChanged(int value, String key, CompoundSeekPref compoundSeekPref) {
        switch (key) {
            case "coversize":
                compoundSeekPref.setSubTitle(value + "x" + value);
                break;
            case "coverquality":
                compoundSeekPref.setSubTitle(value + "%");
                break;
            case "audiobuffersize":
                BASS.BASS_SetConfig(
                        BASS.BASS_CONFIG_BUFFER, value);
                Intent intentChange = new Intent(getActivity(), PlayingService.class);
                intentChange.setAction("ru.landaria.player.action.reload_track");
                getActivity().startService(intentChange);
                break;
            case "crossfadelength":
                compoundSeekPref.setSubTitle(value + "ms");
                Intent intentChange2 = new Intent(getActivity(), PlayingService.class);
                intentChange2.setAction("ru.landaria.player.action.SettingsChanged");
                intentChange2.putExtra("Landaria.Key", key);
                intentChange2.putExtra("Landaria.SettingsValueint", value);
                getActivity().startService(intentChange2);
                break;
        }
    }

    /**
     * Used for request code 893; writes "foldertracks" and shows the path on the Vk folder row.
     */
    private void saveTracksFolder(String path) {
        prefs.edit().putString("foldertracks", path).apply();
        vkFolderPref.setSubTitle(path);
    }

    /**
     * Reached from both the folder chooser and the picker result under code 835.
     */
    private void saveAlbumArtFolder(String path) {
        prefs.edit().putString("folderalbumart", path).apply();
        albumArtFolderPref.setSubTitle(path);
    }

    /**
     * The user name is not known yet at login, so "unknown" is shown until onVkUserName replaces
     * it.
     */
    @Override
    public void onVkLoggedIn() {
        vkLogoutPref.setTitle(getString(R.string.vk_logout));
        vkLogoutPref.setSubTitle(getString(R.string.unknown));
    }

    @Override
    public void onVkUserName(String userString) {
        vkLogoutPref.setSubTitle(userString);
    }

    /**
     * Same pattern for DropBox: "unknown" stays until onDropBoxUserName arrives.
     */
    @Override
    public void onDropBoxLoggedIn() {
        dropBoxLogoutPref.setTitle(getString(R.string.vk_logout));
        dropBoxLogoutPref.setSubTitle(getString(R.string.unknown));
    }

    @Override
    public void onDropBoxUserName(String userString) {
        dropBoxLogoutPref.setSubTitle(userString);
    }
}
