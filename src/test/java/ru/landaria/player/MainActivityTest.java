package ru.landaria.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.landaria.player.Activities.ShowCaseDialog;
import ru.landaria.player.Datas.PackageData;
import ru.landaria.player.Datas.ThemeData;
import ru.landaria.player.Dialogs.PermissionDialog;
import ru.landaria.player.Dialogs.PluginsDialog;
import ru.landaria.player.Fragments.local.FoldersFragment;
import ru.landaria.player.Fragments.local.TracksLocalFragment;
import ru.landaria.player.adapters.ArrayListAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    private static ListView listOf(DialogFragment dialog) {
        return (ListView) dialog.getView().findViewById(R.id.listView);
    }

    @Test
    public void startsWithMenuLastListAndPanels() {
        MainActivity activity = start();

        assertEquals(R.style.Skin1_flat, App.getInstance().getThemeId());
        assertTrue(App.getPreferences().contains("time_on_first_open"));
        assertTrue(activity.menuFragment.isAdded());
        assertTrue(activity.getCurrentFragment() instanceof TracksLocalFragment);
        assertTrue(activity.playbackFragment.isAdded());
        assertTrue(activity.queueFragment.isAdded());
    }

    @Test
    public void menuItemSwapsTheList() {
        MainActivity activity = start();

        activity.menuFragment.openMenuItem(R.id.menuFolders, true);

        assertTrue(activity.getCurrentFragment() instanceof FoldersFragment);
    }

    @Test
    public void chosenBuiltInThemeIsStoredAndApplied() {
        MainActivity activity = start();

        activity.onThemeSelected(new ThemeData(null, "Classic", null, R.style.ThemeBase,
                PackageData.Availability.Installed));

        assertEquals(R.style.ThemeBase, App.getInstance().getThemeId());
        assertEquals(R.style.ThemeBase, App.getPreferences().getInt("cur_theme_id_1", 0));
    }

    @Test
    public void showCaseFakeProgressEndsOnItsBroadcast() {
        MainActivity activity = start();

        activity.showShowCase(ShowCaseDialog.ShowCaseMode.StartUpList);
        assertTrue(activity.fakeProgressShown);

        LocalBroadcastManager.getInstance(activity)
                .sendBroadcastSync(new Intent("ru.landaria.player.action.FAKE_PROGRESS"));
        assertFalse(activity.fakeProgressShown);
    }

    @Test
    public void deniedStoragePermissionShowsItsDialog() {
        MainActivity activity = start();

        activity.onRequestPermissionsResult(23, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("PermissionDialog") instanceof PermissionDialog);
    }

    @Test
    public void pluginsDialogTellsWhetherThePluginIsInstalled() {
        MainActivity activity = start();
        PackageInfo vkPlugin = new PackageInfo();
        vkPlugin.packageName = "ru.landaria.plugin.vk";
        shadowOf(activity.getPackageManager()).installPackage(vkPlugin);

        PluginsDialog dialog = PluginsDialog.newInstance("test");
        dialog.showSafely(activity.getSupportFragmentManager(), "PluginsDialog");
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = listOf(dialog);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(PackageData.Availability.Installed, ((PackageData) ((ArrayListAdapter) list.getAdapter()).getItemAt(0)).availability);
    }
}
