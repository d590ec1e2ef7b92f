// Stand-in for AdMob's AdListener (play-services-ads), which no registry serves: the callbacks an ad
// reports to; all no-ops by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
