/*
 * Builds and dispatches a context menu for one list item. The menu is made by inflating an
 * optional queue resource and then adding items, and it is passed with a click listener to
 * ContextMenuDialog. A click first reloads the search of an AbsListFragment host and is then
 * routed to onMenuItemSelected with the item's position. Items registered through addListener are
 * both added to the menu and offered each matching click, in registration order.
 */
package ru.landaria.player.Helpers.popup;

import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Dialogs.ContextMenuDialog;
import ru.landaria.player.Dialogs.Dismissable;
import ru.landaria.player.Fragments.AbsListFragment;
import ru.landaria.player.Fragments.BaseFragment;
import ru.landaria.player.R;

public abstract class ContextMenuHelper {
    /**
     * Created on the first addListener call; null means no items were registered.
     */
    protected List listeners;
    protected final BaseFragment fragment;
    public final ItemList itemList;

    public ContextMenuHelper(BaseFragment baseFragment, ItemList itemList) {
        this.fragment = baseFragment;
        this.itemList = itemList;
    }

    protected void inflateMenu(PopupMenu popupMenu, int i) {
        // Queue actions appear only when the section saved as current is the section this list
        // belongs to.
        if (ListSection.loadCurrent() == this.itemList.section) {
            popupMenu.inflate(R.menu.action_queue);
        }
    }

    public void showContextMenu(int position, View view) {
        showContextMenu(position, view, null);
    }

    public void showContextMenu(final int position, View view, Dismissable dismissable) {
        ContextMenuDialog dialog = ContextMenuDialog.create(getFragmentManager(), new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The search reload runs before the selection handler, for every clicked item.
                if (ContextMenuHelper.this.fragment instanceof AbsListFragment) {
                    ((AbsListFragment) ContextMenuHelper.this.fragment).reloadSearch();
                }
                return ContextMenuHelper.this.onMenuItemSelected(item.getItemId(), position);
            }
        }, createMenu(position, view));
        // Without a Dismissable, no dismiss listener is set.
        if (dismissable != null) {
            dialog.setDismissListener(dismissable);
        }
    }

    private Menu createMenu(int position, View view) {
        PopupMenu popup = new PopupMenu(this.fragment.getActivity(), view);
        // Inflation comes before populateMenu, so subclasses add their items to a menu that
        // already holds any queue actions.
        inflateMenu(popup, position);
        Menu menu = popup.getMenu();
        populateMenu(menu, position);
        return menu;
    }

    // Offers the click to the added items whose id matches until one of them handles it.
    public boolean onMenuItemSelected(int id, int position) {
        if (this.listeners != null) {
            for (ContextMenuItem item : (List<ContextMenuItem>) this.listeners) {
                // Several items may share an id; a listener that returns false passes the click on
                // to the next matching item.
                if (item.id == id && item.listener.onItemSelected(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addListener(ContextMenuItem item) {
        if (this.listeners == null) {
            this.listeners = new ArrayList();
        }
        this.listeners.add(item);
    }

    protected void populateMenu(Menu menu, int position) {
        if (this.listeners != null) {
            for (ContextMenuItem item : (List<ContextMenuItem>) this.listeners) {
                // Items go into group 0 with order 0, in registration order.
                menu.add(0, item.id, 0, item.title);
            }
        }
    }

    protected FragmentManager getFragmentManager() {
        // Goes through the fragment's activity, so the fragment must be attached.
        return this.fragment.getActivity().getSupportFragmentManager();
    }
}
