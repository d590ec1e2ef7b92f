// Stand-in for Google Analytics' CampaignTrackingReceiver (play-services-analytics), which no
// registry serves in full: keeps the referrers it received; nothing is sent.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    public static final List<String> receivedReferrers = new CopyOnWriteArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        if (referrer != null) {
            receivedReferrers.add(referrer);
        }
    }
}
