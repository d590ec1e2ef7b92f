// Stand-in for AdMob's AdSize (play-services-ads), which no registry serves: a banner size.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
