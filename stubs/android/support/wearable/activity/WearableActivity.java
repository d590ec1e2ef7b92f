// Stand-in for the Wear support library's WearableActivity (com.google.android.support:wearable),
// which no registry serves: an Activity that never enters ambient mode, so the ambient callbacks
// are never called and do nothing.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {
    private boolean ambientEnabled;

    public final void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
    }
}
