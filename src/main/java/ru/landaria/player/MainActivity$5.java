/*
 * Dialog cancel listener that calls the activity's updateSleepDialog with true whenever the dialog
 * is cancelled.
 */
package ru.landaria.player;

import android.content.DialogInterface;

class MainActivity$5 implements DialogInterface.OnCancelListener {
    MainActivity$5(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.updateSleepDialog(true);
    }

    final MainActivity activity;
}
