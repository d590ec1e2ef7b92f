package ru.landaria.player.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One receiver registered for many actions: each broadcast is passed to the receivers and handlers
 * added for its action, in the order they were added.
 */
public class MultipleBroadcastReceiver extends BroadcastReceiver {
    private final Map<String, List<Object>> targets = new LinkedHashMap<>();

    public MultipleBroadcastReceiver add(BroadcastReceiver receiver, String... actions) {
        return put(receiver, actions);
    }

    public MultipleBroadcastReceiver addHandler(IntentHandler handler, String... actions) {
        return put(handler, actions);
    }

    private MultipleBroadcastReceiver put(Object target, String[] actions) {
        for (String action : actions) {
            List<Object> list = targets.get(action);
            if (list == null) {
                list = new ArrayList<>();
                targets.put(action, list);
            }
            list.add(target);
        }
        return this;
    }

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        for (String action : targets.keySet()) {
            filter.addAction(action);
        }
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        List<Object> list = targets.get(intent.getAction());
        if (list == null)
            return;
        for (Object target : new ArrayList<>(list)) {
            if (target instanceof BroadcastReceiver)
                ((BroadcastReceiver) target).onReceive(context, intent);
            else
                ((IntentHandler) target).handleIntent(intent);
        }
    }
}
