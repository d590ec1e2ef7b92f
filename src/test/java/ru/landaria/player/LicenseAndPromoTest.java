package ru.landaria.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import landariaserver.LandariaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.landaria.player.Activities.BuyActivity;
import ru.landaria.player.Activities.EqualizerActivity;
import ru.landaria.player.Activities.LandariaDialogActivity;
import ru.landaria.player.Activities.PrefActivity;
import ru.landaria.player.Activities.StoreActivity;
import ru.landaria.player.Datas.enums.ResolvedLicense;
import ru.landaria.player.Dialogs.ActivationCodeDialog;
import ru.landaria.player.Dialogs.BuyDialog;
import ru.landaria.player.Dialogs.NeedToBuyThemeAction;
import ru.landaria.player.Fragments.equalizer.EqualizerScreenTest;
import ru.landaria.player.Services.PlayingService;

@RunWith(RobolectricTestRunner.class)
public class LicenseAndPromoTest {

    /** Starts the launcher and waits past the unlocker check's 12-second timeout. */
    private static MainActivity startPastLicenseCheck() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        return activity;
    }

    private static BuyDialog buyDialogOf(MainActivity activity) {
        return (BuyDialog) activity.getSupportFragmentManager().findFragmentByTag(BuyDialog.class.getSimpleName());
    }

    @Test
    public void trialOverBuyDialogClosesThePlayer() {
        App.getPreferences().edit().putLong("time_on_first_open", System.currentTimeMillis() - 8 * 86400000L).apply();
        MainActivity activity = startPastLicenseCheck();

        assertEquals(ResolvedLicense.Locked, App.getInstance().license);
        BuyDialog dialog = buyDialogOf(activity);
        assertTrue(dialog.trialOver);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(PlayingService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    /** The menu's trial banners: menu_trial is the one view that reads "premium". */
    private static int trialBanners(AbsMainActivity activity) {
        ArrayList<View> found = new ArrayList<>();
        activity.menuFragment.getView().findViewsWithText(found, activity.getString(R.string.premium), View.FIND_VIEWS_WITH_TEXT);
        return found.size();
    }

    @Test
    @Config(shadows = {EqualizerScreenTest.RealTabHost.class, EqualizerScreenTest.RealTabSpec.class})
    public void unpaidUserOpensSettingsAndEqualizerWithTheTrialBanner() {
        MainActivity main = startPastLicenseCheck();
        main.findViewById(R.id.menuSettings).performClick();
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(1, trialBanners(settings));

        settings.findViewById(R.id.menuEqualizer).performClick();
        ActivityController<EqualizerActivity> equalizer = Robolectric.buildActivity(EqualizerActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        assertEquals(1, trialBanners(equalizer.get()));
        equalizer.get().onBackPressed();
        assertTrue(equalizer.get().isFinishing());
    }

    @Test
    public void noAdLoadsSoTheOwnBannerShowsAndOpensBuyDialog() throws Exception {
        MainActivity activity = startPastLicenseCheck();
        assertNull(buyDialogOf(activity)); // the trial is still on

        assertNotNull(activity.bannerView);
        assertTrue(activity.bannerView != activity.adView);
        assertTrue(activity.bannerView.getParent() == activity.bannerContainer);
        activity.bannerView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(buyDialogOf(activity).trialOver);

        // The analytics trackers got the click and the purchase dialog's event.
        Answers answers = null;
        for (Kit kit : Fabric.kits)
            if (kit instanceof Answers)
                answers = (Answers) kit;
        CustomEvent last = answers.loggedEvents.get(answers.loggedEvents.size() - 1);
        assertEquals("bannerClick", last.getEventName());
        Field trackers = App.getThemeHelper().getClass().getDeclaredField("trackers");
        trackers.setAccessible(true);
        Object ga = ((Object[]) trackers.get(App.getThemeHelper()))[0];
        Field tracker = ga.getClass().getDeclaredField("tracker");
        tracker.setAccessible(true);
        boolean sent = false;
        for (Map<String, String> hit : ((Tracker) tracker.get(ga)).sentHits)
            sent |= hit.containsValue("showPurchaseDialog");
        assertTrue(sent);
    }

    @Test
    public void promoDialogShownReportedAndNotShownAgainOnceClosed() throws Exception {
        LandariaServer server = new LandariaServer(new File("stubs/landariaserver/data"));
        try {
            App.getPreferences().edit().putString("api_server", server.getBaseUrl()).apply();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            Intent promo = null;
            for (int i = 0; i < 50 && promo == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                promo = shadowOf(controller.get()).getNextStartedActivity();
            }
            assertEquals(LandariaDialogActivity.class.getName(), promo.getComponent().getClassName());

            LandariaDialogActivity dialog = Robolectric.buildActivity(LandariaDialogActivity.class, promo).setup().get();
            dialog.findViewById(R.id.textClose).performClick();
            for (int i = 0; i < 50 && server.getReports().isEmpty(); i++)
                Thread.sleep(100);
            assertEquals("show 1 en", server.getReports().get(0));
            assertTrue(dialog.isFinishing());
            controller.pause().stop().destroy();

            // The next start reads the saved list: the closed dialog is left out.
            MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(again).getNextStartedActivity()) != null; )
                assertFalse(new ComponentName(again, LandariaDialogActivity.class).equals(next.getComponent()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void activationCodeDialogRefusesMalformedAtOnceAndWellFormedThroughServer() throws Exception {
        LandariaServer server = new LandariaServer(new File("stubs/landariaserver/data"));
        try {
            App.getPreferences().edit().putString("api_server", server.getBaseUrl()).apply();
            MainActivity activity = startPastLicenseCheck();
            BuyDialog.newInstance(false, null, "test").show(activity.getSupportFragmentManager(), BuyDialog.class.getSimpleName());
            shadowOf(Looper.getMainLooper()).idle();
            buyDialogOf(activity).getView().findViewById(R.id.linearCode).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View view = activity.getSupportFragmentManager()
                    .findFragmentByTag(ActivationCodeDialog.class.getSimpleName()).getView();

            ((EditText) view.findViewById(R.id.editNewPlaylist)).setText("AB12-CD34");
            view.findViewById(R.id.buttonCheck).performClick();
            String invalid = activity.getString(R.string.error) + activity.getString(R.string.code_is_invalid);
            assertEquals(invalid, ShadowToast.getTextOfLatestToast());

            ((EditText) view.findViewById(R.id.editNewPlaylist)).setText("AB12-cd34-EF56-gh78");
            view.findViewById(R.id.buttonCheck).performClick();
            String wrong = activity.getString(R.string.error) + activity.getString(R.string.code_is_wrong);
            for (int i = 0; i < 50 && !wrong.equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(wrong, ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, view.findViewById(R.id.textChanged).getVisibility());
            assertTrue(App.getInstance().license != ResolvedLicense.Unlocked);
        } finally {
            server.stop();
        }
    }

    private static StoreActivity openStoreAndWait() throws InterruptedException {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        for (int i = 0; i < 50 && (store.getAdapter() == null || store.progressBar.getVisibility() == View.VISIBLE); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return store;
    }

    @Test
    public void storeCatalogueLoadsAndShowsFromCacheWhenTheServerIsDown() throws Exception {
        LandariaServer server = new LandariaServer(new File("stubs/landariaserver/data"));
        App.getPreferences().edit().putString("api_server", server.getBaseUrl()).apply();
        StoreActivity store = openStoreAndWait();
        assertEquals(2, store.getAdapter().getItemCount());
        TextView install = (TextView) store.recyclerView.getLayoutManager().findViewByPosition(1).findViewById(R.id.textInstall);
        assertEquals("Install", install.getText().toString());
        server.stop();

        StoreActivity again = openStoreAndWait();
        assertEquals("VK plugin", again.getData().getEntries().get(1).getName());
        assertEquals(View.GONE, again.textError.getVisibility());
    }

    @Test
    public void buyScreenShowsTheSitePriceAndItsInAppPurchaseStaysUnpaid() throws Exception {
        LandariaServer server = new LandariaServer(new File("stubs/landariaserver/data"));
        try {
            App.getPreferences().edit().putString("api_server", server.getBaseUrl()).apply();
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            new NeedToBuyThemeAction(host).invoke(0);
            BuyActivity buy = Robolectric.buildActivity(BuyActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
            TextView price = buy.findViewById(R.id.whiteCardPriceTextView);
            for (int i = 0; i < 50 && price.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("4.99 USD", price.getText().toString());

            buy.findViewById(R.id.greenCard).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(App.getInstance().license != ResolvedLicense.Unlocked);
            assertFalse(buy.isFinishing());

            buy.findViewById(R.id.enterCode).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(buy.getSupportFragmentManager().findFragmentByTag("ActivationCodeDialog"));
        } finally {
            server.stop();
        }
    }
}
