package ru.landaria.player.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.landaria.player.App;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheHeadsetServiceAndTheReferrerIsStored() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dsite%26utm_medium%3Dbanner%26other%3Dx"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(HeadsetMiniService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("site", App.getPreferences().getString("utm_source", null));
        assertEquals("banner", App.getPreferences().getString("utm_medium", null));
        assertNull(App.getPreferences().getString("other", null));
    }

    @Test
    public void aPluggedHeadsetStartsPlaybackWhenTheSettingSaysSo() {
        Robolectric.buildService(HeadsetMiniService.class).create();
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1);
        // the first broadcast only reports the state the headset was in
        app.sendBroadcast(plug);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        app.sendBroadcast(plug);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayingService.class.getName(), started.getComponent().getClassName());
        assertEquals("ru.landaria.player.action.play", started.getAction());
    }
}
