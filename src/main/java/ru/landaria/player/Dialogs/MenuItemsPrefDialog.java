/*
 * Lets the user choose which of three menu items are shown and saves the choice in the "menuitems"
 * preference as 0/1 flags joined by underscores. newInstance copies the two plugin flags from
 * MenuFragment into the arguments, and onCreate reads them back. loadMenuItems builds the initial
 * checked state, turning items 1 and 2 off when their plugin flag is false. onItemClick refuses to
 * toggle those rows, and onClick writes the selection back while keeping the saved flags for rows
 * whose plugin is absent.
 */
package ru.landaria.player.Dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.Arrays;

import ru.landaria.player.App;
import ru.landaria.player.Fragments.MenuFragment;
import ru.landaria.player.R;
import ru.landaria.player.Views.Compound.CompoundListPref;
import ru.landaria.player.utils.ToastUtils;

public class MenuItemsPrefDialog extends PrefMultipleDialog {
    private boolean hasVkPlugin;
    private boolean hasDropboxPlugin;

    /**
     * The plugin flags are read once here and stored in the arguments, so a recreated dialog keeps
     * the same values. def_pos receives the masked state from loadMenuItems.
     */
    public static MenuItemsPrefDialog newInstance(Context context, String[] datas, String title, String checkbox, boolean checkboxValue) {
        MenuItemsPrefDialog dialog = new MenuItemsPrefDialog();
        Bundle args = new Bundle();
        boolean hasVkPlugin = MenuFragment.isPluginOneEnabled();
        boolean hasDropboxPlugin = MenuFragment.isPluginTwoEnabled();
        args.putBoolean("hasVkPlugin", hasVkPlugin);
        args.putBoolean("hasDropboxPlugin", hasDropboxPlugin);
        args.putStringArray("datas", datas);
        args.putBooleanArray("def_pos", loadMenuItems(hasVkPlugin, hasDropboxPlugin));
        args.putString("title", title);
        args.putBoolean("checkbox_value", checkboxValue);
        args.putString("checkbox",checkbox);
        dialog.setArguments(args);
        return dialog;
    }

    public static boolean[] getMenuItemsState(Context context) {
        boolean hasVkPlugin = MenuFragment.isPluginOneEnabled();
        boolean hasDropboxPlugin = MenuFragment.isPluginTwoEnabled();
        return loadMenuItems(hasVkPlugin, hasDropboxPlugin);
    }
    
    /**
     * When parseChecked yields null, the default is three true flags. Flags 1 and 2 are ANDed with
     * the plugin flags, so saved "1_1_0" with hasVkPlugin false gives [true, false, false]. The
     * stored string itself is not changed here.
     */
    public static boolean[] loadMenuItems(boolean hasVkPlugin, boolean hasDropboxPlugin) {
        String value = App.getPreferences().getString("menuitems", null);

        boolean[] menuItemsChecked = CompoundListPref.parseChecked(value);
        if (menuItemsChecked == null) {
            menuItemsChecked = new boolean[3];
            Arrays.fill(menuItemsChecked, true);
        }
        menuItemsChecked[1] = hasVkPlugin && menuItemsChecked[1];
        menuItemsChecked[2] = hasDropboxPlugin && menuItemsChecked[2];
        return menuItemsChecked;
    }

    /**
     * Writes 1 or 0 per flag, separated by underscores with no trailing separator. For example,
     * [true, false, true] gives "1_0_1", and an empty array gives an empty string.
     */
    public static String serializeMenuItems(boolean[] menuItemsChecked) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < menuItemsChecked.length; i++) {
            sb.append(menuItemsChecked[i] ? 1 : 0);
            if (i != menuItemsChecked.length - 1) {
                sb.append("_");
            }
        }
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        // At least one row must be checked; otherwise only a toast is shown and the dialog stays
        // open.
        if (anyChecked(adapter.checked)) {
            boolean[] checked = new boolean[3];
            // Only the first three adapter flags are stored, matching the three menu items.
            System.arraycopy(adapter.checked, 0, checked, 0, 3);
            String value = App.getPreferences().getString("menuitems", null);
            boolean[] saved = CompoundListPref.parseChecked(value);
            // Items whose plugin is not installed keep their saved state
            if (!hasVkPlugin)
                checked[1] = saved == null || saved[1];
            if (!hasDropboxPlugin)
                checked[2] = saved == null || saved[2];
            // commit writes synchronously. Example: saved "1_1_0", hasVkPlugin false,
            // hasDropboxPlugin true, and the user checks only row 0. checked becomes [true, true,
            // false] and is stored as "1_1_0".
            App.getPreferences().edit().putString("menuitems",
                    serializeMenuItems(checked))
                    .putBoolean("menuitems_check", hasCheckbox && checkBox.isChecked())
                    .commit();

            // The listener receives the adapter's flags as displayed, not the array with the
            // restored plugin rows.
            if (listener != null)
                listener.onSelectionChanged(adapter.checked, hasCheckbox && checkBox.isChecked());

            dismiss();
        } else
            ToastUtils.showShort(getString(R.string.error) + getString(R.string.error_select_atleast_one));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasVkPlugin = getArguments().getBoolean("hasVkPlugin");
        hasDropboxPlugin = getArguments().getBoolean("hasDropboxPlugin");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows 1 and 2 cannot be toggled while their plugin flag is false. The base handler is
        // skipped, so the row keeps its masked state.
        if (position == 1 && !hasVkPlugin) {
            ToastUtils.showShort("Install VKontakte Plugin first");
        } else if (position == 2 && !hasDropboxPlugin) {
            ToastUtils.showShort("Install Dropbox Plugin first");
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }
}
