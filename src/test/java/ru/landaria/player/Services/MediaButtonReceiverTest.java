package ru.landaria.player.Services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void press(int keyCode) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextServiceAction() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(PlayingService.class.getName(), intent.getComponent().getClassName());
        return intent.getAction();
    }

    @Test
    public void clicksOfTheHeadsetButtonPlayGoToNextOrPrevious() {
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("ru.landaria.player.action.play", nextServiceAction());

        press(KeyEvent.KEYCODE_HEADSETHOOK);
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("ru.landaria.player.action.next", nextServiceAction());

        press(KeyEvent.KEYCODE_HEADSETHOOK);
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals("ru.landaria.player.action.previous", nextServiceAction());

        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals("ru.landaria.player.action.Instantly.Pause", nextServiceAction());
    }
}
