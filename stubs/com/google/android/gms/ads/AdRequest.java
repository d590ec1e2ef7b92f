// Stand-in for AdMob's AdRequest (play-services-ads), which no registry serves: an empty request
// and the error code a load reports.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
