package ru.landaria.player;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import ru.landaria.player.adapters.ArrayListAdapter;

/**
 * The track menu that a row's dots or the playback screen open: a "ContextMenuDialog" holding a
 * list of menu items.
 */
public class ContextMenus {
    public static ListView shown(FragmentActivity activity) {
        return (ListView) ((ViewGroup) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ContextMenuDialog")).getView()).getChildAt(0);
    }

    /** Taps the shown menu's item with this id; the caller idles after it. */
    public static void pick(FragmentActivity activity, int itemId) {
        ListView menu = shown(activity);
        int i = 0;
        while (((MenuItem) ((ArrayListAdapter) menu.getAdapter()).getItemAt(i)).getItemId() != itemId)
            i++;
        menu.performItemClick(null, i, 0);
    }
}
