package ru.landaria.player.Services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.landaria.player.Activities.NotifPrefActivity;
import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.R;

@RunWith(RobolectricTestRunner.class)
public class NotifPrefTest {
    /**
     * A background picked in the preset editor is applied with Notif_prefChanged, and the
     * playing notification is then drawn with it.
     */
    @Test
    public void appliedPresetGivesTheNotificationItsLook() {
        Audio song = new Audio("Artist", "Song", "/music/song.mp3", "Album");
        PlayingService.playlist = new ArrayList(Arrays.asList(song));
        PlayingService.currentIndex = 0;
        NotifPrefActivity activity = Robolectric.buildActivity(NotifPrefActivity.class).setup().get();
        activity.onResult(0xFF112233, null, 0);
        activity.findViewById(R.id.buttonApply).performClick();

        Intent change = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("ru.landaria.player.action.Notif_prefChanged", change.getAction());
        PlayingService service = Robolectric.buildService(PlayingService.class, change).create().startCommand(0, 1).get();

        PlayingService.isForeground = true;
        new NotificationBuilder(service, App.getPreferences()).onTrackStarted(song, 0, false, 1, null);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        View view = notification.contentView.apply(service, null);
        assertEquals(0xFF112233, ((ColorDrawable) view.findViewById(R.id.notif).getBackground()).getColor());
    }
}
