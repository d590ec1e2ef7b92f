/*
 * Counts down the sleep time, records the remaining milliseconds and passes each tick to an
 * optional listener. When time runs out, it broadcasts the sleep action locally, sends the same
 * action to PlayingService, and clears SleepDialog's static timer.
 */
package ru.landaria.player.Dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

import ru.landaria.player.App;
import ru.landaria.player.Services.PlayingService;

public class SleepTimer extends CountDownTimer {

    private long remainingMillis;
    private LongValueListener tickListener;

    public SleepTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public long getRemainingMillis() {
        return remainingMillis;
    }

    public void setTickListener(LongValueListener listener) {
        this.tickListener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (tickListener != null) {
            tickListener.onValueChanged(millisUntilFinished);
        }
        // Remaining time is updated only on ticks, so it stays at zero until the first tick and is
        // not reset on finish.
        this.remainingMillis = millisUntilFinished;
    }

    @Override
    public void onFinish() {
        Context context = App.getInstance();
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ru.landaria.player.action.sleep"));
        App.getInstance().startService(
                new Intent(App.getInstance(), PlayingService.class)
                        .setAction("ru.landaria.player.action.sleep"));
        // The static reference is cleared so that a dialog opened later shows no running timer.
        SleepDialog.timer = null;
        // An open dialog shows the timer as off again, button included.
        if (tickListener instanceof SleepDialog)
            ((SleepDialog) tickListener).updateTimerState();
    }

}
