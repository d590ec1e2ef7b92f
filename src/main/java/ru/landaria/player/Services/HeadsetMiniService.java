/*
 * Sticky background service that starts playback in PlayingService when wired headphones are
 * plugged in or a Bluetooth device connects, each controlled by a preference read once in
 * onCreate. When the Wear companion package is installed, it also connects a GoogleApiClient to
 * the Wearable API and turns every received message into a Wear_request action for PlayingService.
 * onDestroy releases the receiver and the client, each only if it was created.
 */
package ru.landaria.player.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import ru.landaria.player.App;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.utils.PackageUtils;
import ru.landaria.player.utils.PlayerUtils;

public class HeadsetMiniService extends Service implements MessageApi.MessageListener {
    /**
     * Null unless the Wear companion package is installed.
     */
    private GoogleApiClient wearClient;
    /**
     * Null when both playback preferences are off, which onDestroy checks before unregistering.
     */
    private BroadcastReceiver headsetReceiver;
    /**
     * False until the first HEADSET_PLUG broadcast after registration has been consumed.
     */
    boolean initialized;

    @Override
    public void onCreate() {
        super.onCreate();
        this.registerHeadsetReceiver();
        if (PackageUtils.isPackageInstalledIn(this, "com.google.android.wearable.app")) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            this.wearClient = builder.addApi(Wearable.API).build();
            this.wearClient.connect();
            Wearable.MessageApi.addListener(this.wearClient, this);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system recreates the service after killing it and onCreate registers the
        // receivers again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.headsetReceiver != null) {
            this.unregisterReceiver(this.headsetReceiver);
        }

        if (this.wearClient != null) {
            Wearable.MessageApi.removeListener(this.wearClient, this);
            this.wearClient.disconnect();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it only runs as a started service.
        return null;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // The message path is only logged; every message triggers the same request.
        AppLog.logInfo("HeadsetMiniService onMessageReceived !!! path = " + messageEvent.getPath());
        this.startService((new Intent(this, PlayingService.class)).setAction("ru.landaria.player.action.Wear_request"));
    }

    private void registerHeadsetReceiver() {
        SharedPreferences sp = App.getPreferences();
        // Defaults: plug-in playback on, Bluetooth playback off. Both values are captured here, so
        // changing either takes effect only when the service is created again.
        final boolean headsetPlayEnabled = sp.getBoolean("headsetpluggedplay", true);
        final boolean bluetoothPlayEnabled = sp.getBoolean("bluetoothcon", false);
        if (headsetPlayEnabled || bluetoothPlayEnabled) {
            this.initialized = false;
            this.headsetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null && intent.getAction() != null) {
                        // Nothing is forwarded during a call.
                        if (!PlayerUtils.isInCall(context)) {
                            String action = intent.getAction();
                            AppLog.logInfo("focus: headsetMiniService, action = " + action);
                            Intent forwardIntent;
                            switch(action) {
                                case "android.bluetooth.device.action.ACL_CONNECTED":
                                    // Any Bluetooth connection starts playback when the option is
                                    // on and nothing is playing; the kind of device is not
                                    // checked.
                                    if (bluetoothPlayEnabled && !PlayingService.isPlaying) {
                                        forwardIntent = new Intent(HeadsetMiniService.this, PlayingService.class);
                                        forwardIntent.setAction("ru.landaria.player.action.play");
                                        HeadsetMiniService.this.startService(forwardIntent);
                                    }
                                    break;
                                case "android.intent.action.HEADSET_PLUG":
                                    // A missing state extra reads as 0, and only state 1 starts
                                    // playback.
                                    int state = intent.getIntExtra("state", 0);
                                    // the first broadcast arrives on registration and only reports the current state
                                    if (!HeadsetMiniService.this.initialized) {
                                        HeadsetMiniService.this.initialized = true;
                                    }
                                    else if (headsetPlayEnabled && state == 1 && !PlayingService.isPlaying) {
                                        forwardIntent = new Intent(HeadsetMiniService.this, PlayingService.class);
                                        forwardIntent.setAction("ru.landaria.player.action.play");
                                        HeadsetMiniService.this.startService(forwardIntent);
                                    }
                            }
                        }

                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HEADSET_PLUG");
            filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
            this.registerReceiver(this.headsetReceiver, filter);
        }

    }
}
