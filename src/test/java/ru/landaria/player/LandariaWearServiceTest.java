package ru.landaria.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import ru.landaria.player.activities.NotifWearActivity;

@RunWith(RobolectricTestRunner.class)
public class LandariaWearServiceTest {
    @After
    public void unplug() {
        Wearable.setNodeConnected("phone", false);
    }

    @Test
    public void trackChangeShowsNotificationThatPlayPauseAndCloseDrive() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Wearable.setNodeConnected("phone", true);
        ServiceController<LandariaWearService> service = Robolectric.buildService(LandariaWearService.class).create();
        GoogleApiClient phone = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        phone.connect();
        final List<String> heard = new ArrayList<>();
        // GoogleApiClient connects its APIs from a worker thread, so the main looper is run until both are connected.
        for (int i = 0; i < 500 && !(phone.isConnected() && service.get().apiClient.isConnected()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Wearable.MessageApi.addListener(phone, new MessageApi.MessageListener() {
            @Override
            public void onMessageReceived(MessageEvent event) {
                heard.add(event.getPath());
            }
        });

        PutDataMapRequest track = PutDataMapRequest.create("/track_change");
        track.getDataMap().putString("artist", "Artist");
        track.getDataMap().putString("title", "Title");
        track.getDataMap().putBoolean("playing", false);
        track.getDataMap().putAsset("image", Asset.createFromBytes(new byte[]{1, 2, 3}));
        Wearable.DataApi.putDataItem(phone, track.asPutDataRequest());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Artist - Title", shadowOf(notifications).getNotification(129).extras.getCharSequence("android.text").toString());

        NotifWearActivity activity = Robolectric.buildActivity(NotifWearActivity.class,
                new Intent(app, NotifWearActivity.class).putExtra("title", "Title").putExtra("artist", "Artist")).setup().get();
        assertEquals("Title", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
        Wearable.MessageApi.sendMessage(phone, "phone", "/play", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.imagePlay).isSelected());

        service.startCommand(0, 1).get().onStartCommand(new Intent("close_notification"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(129));
        assertTrue(heard.contains("/wclose"));
        service.get().onStartCommand(null, 0, 3);   // a sticky restart after a kill passes no intent
    }
}
