// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: with() only records the
// kits it was given; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    /** The kits passed to with(), in order. */
    public static final List<Kit> kits = new ArrayList<>();

    private static Fabric singleton;

    public static synchronized Fabric with(Context context, Kit... kitList) {
        kits.addAll(Arrays.asList(kitList));
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
