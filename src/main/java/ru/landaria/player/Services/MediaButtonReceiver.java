/*
 * Turns media button broadcasts into PlayingService actions and ignores them during a call.
 * Play-type keys go through handleButtonClick, which uses a static counter and handler so that
 * presses close together are merged into one action across separate receiver instances. The other
 * mapped keys go straight to stop, next, previous or close actions. Every key-down event aborts an
 * ordered broadcast, so lower-priority receivers do not also get it.
 */
package ru.landaria.player.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.utils.PlayerUtils;

public class MediaButtonReceiver extends BroadcastReceiver {
    /**
     * Presses counted in the current 450 ms window; reset to 0 whenever a pending action runs or a
     * third press arrives.
     */
    static int clickCount;
    /**
     * Static, so the count and the pending runnable outlive each receiver instance.
     */
    private static final Handler handler = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null && !PlayerUtils.isInCall(context)) {
            if ("android.intent.action.MEDIA_BUTTON".equals(intent.getAction())) {
                KeyEvent keyEvent = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                if (keyEvent == null) {
                    return;
                }

                AppLog.logInfo("focus: action in Mreceiver = " + intent.getAction() + " keyCode " + keyEvent.getKeyCode() + " action " + keyEvent.getAction() + " isLongPress " + keyEvent.isLongPress() + " repeat count" + keyEvent.getRepeatCount() + " timeDown " + keyEvent.getDownTime() + " eventTIme " + keyEvent.getEventTime());
                int keycode = keyEvent.getKeyCode();
                // Events with any other action are ignored and do not abort the broadcast.
                if (keyEvent.getAction() == 0) {
                    switch(keycode) {
                        // These three codes share click counting with the play action.
                        case 79:
                        case 85:
                        case 130:
                            handleButtonClick("ru.landaria.player.action.play", context);
                            break;
                        case 86:
                            context.startService((new Intent(context, PlayingService.class)).setAction("ru.landaria.player.action.Instantly.Pause"));
                            break;
                        case 87:
                        case 90:
                            context.startService((new Intent(context, PlayingService.class)).setAction("ru.landaria.player.action.next"));
                            break;
                        case 88:
                        case 89:
                            context.startService((new Intent(context, PlayingService.class)).setAction("ru.landaria.player.action.previous"));
                            break;
                        case 126:
                            handleButtonClick("ru.landaria.player.action.Instantly.Play", context);
                            break;
                        case 127:
                            handleButtonClick("ru.landaria.player.action.Instantly.Pause", context);
                            break;
                        case 128:
                            context.startService((new Intent(context, PlayingService.class)).setAction("ru.landaria.player.action.close"));
                    }

                    // Stops lower-priority receivers for every key-down that gets here, mapped or
                    // not.
                    if (this.isOrderedBroadcast()) {
                        this.abortBroadcast();
                    }
                }
            }

        }
    }

    // one click sends the action, two clicks skip to the next track, three go to the previous one
    private static void handleButtonClick(final String action, final Context context) {
        // Cancels the action scheduled by the previous press, so only the last press in the window
        // counts. E.g. presses at 0 and 300 ms: the first schedules the action, the second cancels
        // it and schedules next for 750 ms, and a third press before then sends previous at once.
        handler.removeCallbacksAndMessages(null);
        if (clickCount == 0) {
            ++clickCount;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MediaButtonReceiver.sendServiceAction(action, context);
                    MediaButtonReceiver.clickCount = 0;
                }
            }, 450L);
        }
        else if (clickCount == 1) {
            ++clickCount;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MediaButtonReceiver.sendServiceAction("ru.landaria.player.action.next", context);
                    MediaButtonReceiver.clickCount = 0;
                }
            }, 450L);
        }
        else {
            sendServiceAction("ru.landaria.player.action.previous", context);
            clickCount = 0;
        }

    }

    /**
     * Starts PlayingService with the given action.
     */
    static void sendServiceAction(String action, Context context) {
        context.startService((new Intent(context, PlayingService.class)).setAction(action));
    }
}
