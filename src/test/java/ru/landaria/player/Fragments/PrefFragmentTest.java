package ru.landaria.player.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.landaria.player.Activities.NotifPrefActivity;
import ru.landaria.player.Activities.PrefActivity;
import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.App;
import ru.landaria.player.Dialogs.MenuItemsPrefDialog;
import ru.landaria.player.Dialogs.PluginsDialog;
import ru.landaria.player.Dialogs.ThemeDialog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Views.Compound.CompoundListPref;
import ru.landaria.player.Views.Compound.CompoundMainPref;
import ru.landaria.player.Views.Compound.CompoundSeekPref;

@RunWith(RobolectricTestRunner.class)
public class PrefFragmentTest {
    private PrefActivity activity;

    private PrefActivity start() {
        activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        idle();
        // The screen starts the player service on its way up; only the rows' intents are looked at.
        shadowOf(activity).clearStartedServices();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private View click(int rowId) {
        View row = activity.findViewById(rowId);
        row.performClick();
        idle();
        return row;
    }

    private Fragment shown(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private PrefFragment fragment() {
        return (PrefFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static SharedPreferences prefs() {
        return App.getPreferences();
    }

    @Test
    public void bufferAndCrossfadeReachThePlayer() {
        start();
        CompoundSeekPref crossfade = (CompoundSeekPref) click(R.id.prefCrossFadeLength);
        assertTrue(shown("PrefSeekDialog") instanceof DialogFragment);

        crossfade.onSeekChanged(3000, null, crossfade);
        ((CompoundSeekPref) activity.findViewById(R.id.prefBufferSize)).onSeekChanged(800, null, null);

        assertEquals(3000, prefs().getInt("crossfadelength", 0));
        assertEquals(800, prefs().getInt("audiobuffersize", 0));
        Intent settings = shadowOf(activity).getNextStartedService();
        assertEquals("ru.landaria.player.action.SettingsChanged", settings.getAction());
        assertEquals(3000, settings.getIntExtra("Landaria.SettingsValueint", 0));
        assertEquals("ru.landaria.player.action.reload_track", shadowOf(activity).getNextStartedService().getAction());
    }

    @Test
    public void togglesSaveUnderTheKeysTheServicesRead() {
        start();
        // App turns the lock screen off by default on Android 5 and later; a click flips it.
        boolean lockScreen = prefs().getBoolean("lockscreen", true);
        click(R.id.prefLockScreen);
        click(R.id.prefShake);
        click(R.id.prefHeadsetPlay);

        assertEquals(!lockScreen, prefs().getBoolean("lockscreen", true));
        assertTrue(prefs().getBoolean("sensor", false));
        assertFalse(prefs().getBoolean("headsetpluggedplay", true));
    }

    @Test
    public void scanFolderAndEncodingResetTheScan() {
        start();
        click(R.id.prefScanFolder);
        assertTrue(shown("FoldersChooserDialog") instanceof DialogFragment);

        fragment().onItemAction("/sdcard/Music", 925);
        assertEquals("/sdcard/Music", PrefFragment.getScanFolder());

        prefs().edit().putLong("oldscantime4.967", 5).commit();
        ((CompoundListPref) activity.findViewById(R.id.prefEncodings)).onSelect(1);
        assertEquals("Cp1251", PrefFragment.getCharsetName(prefs()));
        assertEquals(0, prefs().getLong("oldscantime4.967", -1));
    }

    @Test
    public void chosenLanguageIsAppliedToTheScreen() {
        Locale before = Locale.getDefault();
        start();
        ((CompoundListPref) activity.findViewById(R.id.prefLanguages)).onSelect(1);
        idle();

        assertEquals("ru", PrefFragment.getLanguage2());
        assertEquals("ru", Locale.getDefault().getLanguage());
        Locale.setDefault(before);
    }

    @Test
    public void powerSavingDialogTurnsItOnAndDimsItsRows() {
        start();
        click(R.id.prefPowerSaving);
        DialogFragment dialog = (DialogFragment) shown("PowerSavingDialog");
        dialog.getView().findViewById(R.id.buttonEnable).performClick();
        idle();

        assertTrue(prefs().getBoolean("powersaving", false));
        assertTrue(activity.powerSaving);
        assertFalse(activity.findViewById(R.id.prefAnimateList).isEnabled());
    }

    @Test
    public void pickedColourBecomesTheAccent() {
        start();
        click(R.id.prefElementsColor);
        assertTrue(shown("ColorPickerDialog") instanceof DialogFragment);

        fragment().onResult(0xFF00FF00, "ff00ff00", 0);

        assertFalse(prefs().getBoolean("averagecolor", true));
        assertEquals(0xFF00FF00, prefs().getInt("intColor", 0));
        assertEquals(0xFF00FF00, AbsMainActivity.currentColor);
    }

    private void toggleMenuSection(int position) {
        click(R.id.prefMenuItems);
        MenuItemsPrefDialog dialog = (MenuItemsPrefDialog) shown("PrefDialog");
        dialog.onItemClick(null, null, position, 0);
        dialog.getView().findViewById(R.id.buttonOk).performClick();
        idle();
    }

    @Test
    public void hiddenMenuSectionLeavesTheSideMenu() {
        PackageInfo vkPlugin = new PackageInfo();
        vkPlugin.packageName = "ru.landaria.plugin.vk";
        shadowOf(App.getInstance().getPackageManager()).installPackage(vkPlugin);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        main.pause().stop();
        start();
        assertTrue(activity.findViewById(R.id.rootPhone) != null);

        toggleMenuSection(0);
        assertEquals("0_1_1", prefs().getString("menuitems", null));
        assertNull(activity.findViewById(R.id.rootPhone));

        // Back on the main screen its menu follows; shown again, the section comes back there.
        main.restart().resume();
        assertNull(main.get().findViewById(R.id.rootPhone));
        main.pause().stop();
        toggleMenuSection(0);
        main.restart().resume();
        assertTrue(main.get().findViewById(R.id.rootPhone) != null);

        // Local hidden and the VK plugin gone: no section is left checked, and the screen still opens.
        toggleMenuSection(0);
        shadowOf(App.getInstance().getPackageManager()).deletePackage(vkPlugin.packageName);
        start();
        assertEquals("", ((TextView) activity.findViewById(R.id.prefMenuItems).findViewById(R.id.textCompoundSubTitle)).getText().toString());
    }

    @Test
    public void notificationAndThemeRowsOpenTheirScreens() {
        start();
        click(R.id.prefNotifPref);
        assertEquals(NotifPrefActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(R.id.prefSkins);
        assertTrue(shown(ThemeDialog.class.getSimpleName()) instanceof ThemeDialog);

        // the extra that a promo dialog and the watch send opens the plugins dialog on the screen
        activity = Robolectric.buildActivity(PrefActivity.class, new Intent()
                .putExtra("ru.landaria.player.open_plugins", true)).setup().get();
        idle();
        assertTrue(shown(PluginsDialog.class.getSimpleName()) instanceof PluginsDialog);
    }

    @Test
    public void aboutRowsOpenDialogsOrHandTheirIntentOver() {
        start();
        assertEquals(activity.getString(R.string.About) + " v. 1.0",
                ((CompoundMainPref) activity.findViewById(R.id.prefAbout)).titleView.getText().toString());
        click(R.id.prefFaq);
        click(R.id.prefLicenses);
        assertTrue(shown("FAQDialog") instanceof DialogFragment);
        assertTrue(shown("LicenseDialog") instanceof DialogFragment);

        click(R.id.prefEvaluateApp);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains(activity.getPackageName()));
        click(R.id.prefContact);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void dropDatabaseAndCoverCacheEmptyWhatTheyName() throws InterruptedException {
        start();
        PlayerDatabase.getInstance().saveImage("cover", "/nonexistent/cover.jpg", "http://covers.example/1", false);
        prefs().edit().putBoolean("coversDeleteNoAsk", true).putBoolean("playlist_imported", true).commit();

        click(R.id.prefDropDb);
        click(R.id.prefCoversDeleteCache);
        for (int i = 0; i < 200 && PlayerDatabase.getInstance().hasImage("cover"); i++)
            Thread.sleep(10);

        assertFalse(prefs().getBoolean("playlist_imported", true));
        assertEquals(0, PlaylistDatabase.getInstance().database.query("alltracks", null, null, null, null, null, null).getCount());
        assertFalse(PlayerDatabase.getInstance().hasImage("cover"));
    }
}
