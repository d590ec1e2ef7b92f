package ru.landaria.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import landariaserver.LandariaServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import ru.landaria.player.Activities.EqualizerActivity;
import ru.landaria.player.Activities.PrefActivity;
import ru.landaria.player.Activities.ShowCaseDialog;
import ru.landaria.player.Datas.PackageData;
import ru.landaria.player.Datas.ThemeData;
import ru.landaria.player.Dialogs.BuyDialog;
import ru.landaria.player.Dialogs.FoldersChooserDialog;
import ru.landaria.player.Dialogs.ItemActionListener;
import ru.landaria.player.Dialogs.PermissionDialog;
import ru.landaria.player.Dialogs.ThemeDialog;
import ru.landaria.player.Fragments.AbsListFragment;
import ru.landaria.player.Fragments.local.LocalMusicTest;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Helpers.SecurePreferences;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.adapters.ArrayListAdapter;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(2000);
        return controller;
    }

    @Test
    public void settingsAndEqualizerOpenTheirScreens() {
        MainActivity activity = start().get();

        activity.menuFragment.openMenuItem(R.id.menuSettings, true);
        assertEquals(PrefActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.menuFragment.openMenuItem(R.id.menuEqualizer, true);
        assertEquals(EqualizerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void themeDialogListsSkinsAndAppliesClassicByRecreating() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        PackageInfo skin = new PackageInfo();
        skin.packageName = "ru.landaria.player.skin.thegrand";
        skin.applicationInfo = new ApplicationInfo();
        skin.applicationInfo.packageName = skin.packageName;
        skin.applicationInfo.metaData = new Bundle();
        skin.applicationInfo.metaData.putBoolean("ru.landaria.player.skin.visible", true);
        shadowOf(activity.getPackageManager()).installPackage(skin);
        shadowOf(activity.getPackageManager()).setApplicationIcon(skin.packageName, new ColorDrawable());

        activity.showThemeDialog("test");
        idle(100);
        ThemeDialog dialog = (ThemeDialog) activity.getSupportFragmentManager().findFragmentByTag("ThemeDialog");
        ListView list = (ListView) dialog.getView().findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((PackageData) ((ArrayListAdapter) list.getAdapter()).getItemAt(i)).displayName);
        assertEquals("[Classic, Flat, Thegrand, Material, Redline, ExoBlur]", names.toString());

        list.performItemClick(null, 0, 0);
        idle(100);

        assertNotSame(activity, controller.get());
        assertEquals(R.style.ThemeBase, controller.get().getThemeResId());
    }

    @Test
    public void paidSkinIsRefusedByItsLicenceCheck() throws Exception {
        LandariaServer server = new LandariaServer(tmp.newFolder());
        try {
            App.getPreferences().edit().putString("api_server", server.getBaseUrl()).commit();
            SecurePreferences.getInstance().put("bind", "user@example.com");
            MainActivity activity = start().get();
            ThemeData exoBlur = new ThemeData("ru.landaria.player.skin.exoblur", "ExoBlur", null, R.style.ThemeBase,
                    PackageData.Availability.Installed);

            activity.purchaseTheme(exoBlur);
            idle(13000);
            for (int i = 0; i < 50 && activity.getSupportFragmentManager().findFragmentByTag("BuyDialog") == null; i++) {
                Thread.sleep(100);
                idle(10);
            }

            assertTrue(activity.getSupportFragmentManager().findFragmentByTag("BuyDialog") instanceof BuyDialog);
            assertEquals("no", SecurePreferences.getInstance().getString(AbsMainActivity.getThemeKey(exoBlur) + "_l"));
            assertEquals(R.style.Skin1_flat, App.getInstance().getThemeId());
        } finally {
            server.stop();
        }
    }

    @Test
    public void foldersChooserListsFoldersAndReturnsTheChosenOne() throws Exception {
        MainActivity activity = start().get();
        File root = tmp.newFolder("music");
        new File(root, "b").mkdir();
        new File(root, "A").mkdir();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(root, "A/cover.png"))) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(root, "b/cover.png"))) {
            out.write("not a picture".getBytes());
        }
        List<Runnable> decodes = new ArrayList<>();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(decodes::add);
        final String[] chosen = new String[2];
        FoldersChooserDialog dialog = FoldersChooserDialog.newInstance(925, root.getPath(), false);
        dialog.setItemActionListener(new ItemActionListener() {
            @Override
            public void onItemAction(String path, int actionId) {
                chosen[0] = path;
                chosen[1] = String.valueOf(actionId);
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "FoldersChooserDialog");
        idle(100);

        ListView list = (ListView) dialog.getView().findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // thumbnails finishing after their row was rebound to b, and after A was opened, leave
        // the row as it is
        View row = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, row, list);
        android.graphics.drawable.Drawable icon = ((ImageView) row.findViewById(R.id.imageIcon)).getDrawable();
        list.performItemClick(null, 0, 0);
        for (Runnable decode : decodes)
            decode.run();
        idle(100);
        assertSame(icon, ((ImageView) row.findViewById(R.id.imageIcon)).getDrawable());
        dialog.getView().findViewById(R.id.buttonSaveNewDialog).performClick();

        assertEquals(new File(root, "A").getCanonicalPath(), chosen[0]);
        assertEquals("925", chosen[1]);

        // renaming A to C moves A's rows and leaves those of its sibling Ab as they are
        android.database.sqlite.SQLiteDatabase db = PlaylistDatabase.getInstance().database;
        for (String path : new String[]{chosen[0] + "/x.mp3", chosen[0] + "b/y.mp3"})
            db.execSQL("INSERT INTO alltracks(_data, parent, title) VALUES (?, ?, 't')", new Object[]{path, new File(path).getParent()});
        assertTrue(FoldersChooserDialog.renameFolder(new File(root, "A"), "C"));
        String count = "SELECT count(*) FROM alltracks WHERE _data = ?";
        assertEquals(1, android.database.DatabaseUtils.longForQuery(db, count, new String[]{chosen[0] + "b/y.mp3"}));
        assertEquals(1, android.database.DatabaseUtils.longForQuery(db, count, new String[]{new File(root, "C/x.mp3").getCanonicalPath()}));
    }

    @Test
    public void permissionDialogsOkRequestsThePermissionOfItsCode() {
        MainActivity activity = start().get();
        String phone = Manifest.permission.READ_PHONE_STATE, storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int[] codes = {23, 147, 170};
        String[] permissions = {phone, storage, storage};
        for (int i = 0; i < codes.length; i++) {
            PermissionDialog.newInstance(codes[i]).showSafely(activity.getSupportFragmentManager(), "PermissionDialog");
            idle(100);
            ((PermissionDialog) activity.getSupportFragmentManager().findFragmentByTag("PermissionDialog"))
                    .getView().findViewById(R.id.buttonOk).performClick();
            idle(100);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(codes[i], request.requestCode);
            assertArrayEquals(new String[]{permissions[i]}, request.requestedPermissions);
        }
    }

    /** MediaStore with tracks added since any scan. */
    public static class NewTracksProvider extends LocalMusicTest.MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (projection[0].startsWith("MAX("))
                cursor.addRow(new Object[]{1});
            return cursor;
        }
    }

    @Test
    public void firstStartAsksForStorageARefusalsNoClosesAndAGrantScans() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(NewTracksProvider.class).create("media");
        MainActivity refused = start().get();
        ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
        assertEquals(147, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        refused.onRequestPermissionsResult(147, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle(100);
        ((PermissionDialog) refused.getSupportFragmentManager().findFragmentByTag("PermissionDialog"))
                .getView().findViewById(R.id.buttonNo).performClick();
        assertTrue(refused.isFinishing());

        MainActivity granted = start().get();
        shadowOf(granted.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        granted.onRequestPermissionsResult(147, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(100);
        assertTrue(App.getPreferences().getLong("oldscantime4.967", 0) != 0);
        while (WorkerThread.running) {
            Thread.sleep(50);
            idle(50);
        }
    }

    @Test
    public void theListWalkthroughShowsFakeRowsAndTheRealOnesComeBackWhenItEnds() {
        PlaylistDatabase.getInstance().insertTrack("/music/one.mp3", "/music", "Album", "Band", "", "One", 60, 128);
        PlaylistDatabase.getInstance().insertTrack("/music/two.mp3", "/music", "Album", "Band", "", "Two", 60, 128);
        MainActivity activity = start().get();
        activity.menuFragment.openMenuItem(R.id.menuAllSongs, true);
        idle(100);
        AbsListFragment list = (AbsListFragment) activity.getCurrentFragment();

        shadowOf(activity).clickMenuItem(R.id.itemHelp);
        idle(100);
        ShowCaseDialog walkthrough = (ShowCaseDialog) activity.getSupportFragmentManager().findFragmentByTag("ShowCaseDialog");
        for (int step = 0; step < 2; step++) {
            walkthrough.getView().findViewById(R.id.textNext).performClick();
            idle(100);
        }
        assertEquals(10, list.listSource.getDataCount());   // the third step shows placeholder rows
        walkthrough.getView().findViewById(R.id.textClose).performClick();
        idle(100);

        assertEquals(2, list.listSource.getDataCount());

        shadowOf(activity).clickMenuItem(R.id.itemHelp);   // closed on its first step: its progress ends too
        idle(100);
        ((ShowCaseDialog) activity.getSupportFragmentManager().findFragmentByTag("ShowCaseDialog"))
                .getView().findViewById(R.id.textClose).performClick();
        idle(100);
        assertFalse(activity.fakeProgressShown);
        PlaylistDatabase.getInstance().resetTracks();
    }
}
