/*
 * Runs on the wearable and reacts to data items and messages from paired nodes. A "/track_change"
 * data item that carries an artist has its cover asset loaded, and the callback posts an ongoing
 * notification with id 129. Its close action restarts this service with "close_notification",
 * which cancels the notification and sends "/wclose" to every connected node. "/play", "/pause"
 * and "/volume" messages set the static playing and volume fields before sending the
 * "play_pause_change" or "volume_change" local broadcast.
 */
package ru.landaria.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.List;

import ru.landaria.player.activities.MainWearActivity;
import ru.landaria.player.activities.NotifWearActivity;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.utils.ImageCallback;
import ru.landaria.player.utils.MediaUtils;

public class LandariaWearService extends WearableListenerService {

    /**
     * Built and connected in onCreate and disconnected in onDestroy; cover loading and sendMessage
     * both use it.
     */
    GoogleApiClient apiClient;

    /**
     * Static playback state, written by onMessageReceived and showTrackNotification.
     */
    public static boolean playing = false;
    public static int defaultDelay = 1000;
    public static int volume = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        apiClient.connect();
        AppLog.logWearable("onCreate LandariaWearService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        apiClient.disconnect();
        AppLog.logWearable("onDestroy LandariaWearService");
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);

        // Frozen copies stay usable after the buffer is released on the next line.
        List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
        dataEvents.release();

        for (DataEvent event : events) {
            Uri uri = event.getDataItem().getUri();
            final String path = uri != null ? uri.getPath() : null;
            // type 1: the data item was changed
            if (event.getType() == 1 && "/track_change".equals(path)) {
                final DataMap dataMapItem = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                if (dataMapItem.getBoolean("skipNotif", false)) {
                    AppLog.logWearable("skipNotif == null true");
                    break;
                }

                final String artist = dataMapItem.getString("artist");
                if (artist == null) {
                    AppLog.logWearable("ARTIST == null!");
                    break;
                }

                // A missing "playing" key reads as false.
                final boolean isPlaying = dataMapItem.getBoolean("playing");
                final String title = dataMapItem.getString("title");
                // The notification is posted from the callback with whatever bitmap it gets; a
                // null bitmap is swapped for the fallback cover in showTrackNotification.
                MediaUtils.loadBitmap(apiClient, dataMapItem.getAsset("image"), new ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        showTrackNotification(bitmap, isPlaying, title, artist);
                    }
                });
                break;
            }
        }
    }
    /**
     * Looks up the connected nodes and sends the same path and data to each one; when no node is
     * connected, nothing is sent. onStartCommand passes null data with "/wclose".
     */
    public void sendMessage( final String path, final byte[] data ) {
        Wearable.NodeApi.getConnectedNodes(apiClient ).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult result) {
                        for (Node node : result.getNodes()) {
                            Wearable.MessageApi.sendMessage(apiClient, node.getId(), path, data);
                        }
                    }
                }
        );
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        String path = messageEvent.getPath();
        if ("/play".equals(path)) {
            playing = true;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("play_pause_change"));
        } else if ("/pause".equals(path)) {
            byte[] data = messageEvent.getData();
            // a first byte of 1 also dismisses the notification
            boolean dismissNotification = data != null && data[0] == 1;
            playing = false;
            if (dismissNotification) {
                cancelNotification();
            }
            else {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("play_pause_change"));
            }
        } else if ("/volume".equals(path)) {
            byte[] data = messageEvent.getData();
            // A volume message without data leaves volume and listeners unchanged.
            if (data != null) {
                volume = MediaUtils.bytesToInt(data);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("volume_change"));
            }
        }
    }

    /**
     * Uses the same id 129 that showNotification posts under, so the two must stay in step.
     */
    private void cancelNotification() {
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(129);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service, so the action is read only
        // when present.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) switch (action) {
            case "close_notification":
                cancelNotification();
                sendMessage("/wclose", null);
                break;
            default:
                break;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void showNotification(Notification notification) {
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(129, notification);
    }

    final void showTrackNotification(Bitmap bitmap, boolean isPlaying, String title, String artist) {
        playing = isPlaying;

        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
        // replaced by the newest title and artist each time.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 1,
                new Intent(this, NotifWearActivity.class)
                .putExtra("title", title).putExtra("artist", artist), PendingIntent.FLAG_UPDATE_CURRENT);

        // Ongoing and not auto-cancelled, so it stays until cancelNotification removes id 129.
        final Notification.Builder builder = new Notification.Builder(this)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentText(artist + " - " + title)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(PendingIntent.getActivity(this, 5, new Intent(this, MainWearActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_MAX);
        final Notification.WearableExtender wearableExtender = new Notification.WearableExtender().setDisplayIntent(contentIntent);
        final Bitmap resultBitmap;
        // A bitmap one pixel wide or high, such as 1x300, counts as no cover and gets the fallback
        // drawable, as does null.
        if (bitmap == null || bitmap.getHeight() == 1 || bitmap.getWidth() == 1) {
            resultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fallback_cover_widget_padding);
        }
        else {
            resultBitmap = bitmap;
        }
        // Sends this service the "close_notification" action, which onStartCommand handles.
        final PendingIntent service = PendingIntent.getService(this, 0, new Intent(this, LandariaWearService.class).setAction("close_notification"), PendingIntent.FLAG_UPDATE_CURRENT);
        final Notification.Action am = new Notification.Action.Builder(R.drawable.icon_action_close, getString(R.string.close), service).build();
        wearableExtender.setBackground(resultBitmap).addAction(am);
        showNotification(builder.extend(wearableExtender).build());
    }
}
