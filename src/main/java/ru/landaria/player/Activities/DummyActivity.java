package ru.landaria.player.Activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by DownloadingService when its task is swiped away while downloads run, so the process
 * keeps a task; it closes at once.
 */
public class DummyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
