// Stand-in for Play Services' WearableListenerService (play-services-wearable), which no registry
// serves: while it runs, it hears the messages and data items sent in this process (see Wearable).
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service implements DataApi.DataListener,
        MessageApi.MessageListener, NodeApi.NodeListener {

    @Override
    public void onCreate() {
        super.onCreate();
        Wearable.addListener(this, this);
    }

    @Override
    public void onDestroy() {
        Wearable.removeListener(this, this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public void onPeerConnected(Node peer) {
    }

    @Override
    public void onPeerDisconnected(Node peer) {
    }
}
