/*
 * Copies the activity's options menu, minus some items, into a fresh Menu and shows it through
 * ContextMenuDialog. Clicks on that menu route back through MainActivity$1$1.
 */
package ru.landaria.player;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import ru.landaria.player.Dialogs.ContextMenuDialog;

class MainActivity$1
  implements Runnable
{
  final MainActivity activity;
  
  MainActivity$1(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  @Override
  public void run()
  {
    // Does nothing once the activity is finished or while there is no playback fragment, since the
    // menu needs that fragment's anchor view.
    if ((!this.activity.isActivityFinished()) && (this.activity.playbackFragment != null))
    {
      int i = this.activity.optionsMenu.size();
      // The PopupMenu is never shown here; it only supplies an empty Menu to fill.
      Menu localMenu = new PopupMenu(this.activity, this.activity.playbackFragment.anchorView).getMenu();
      for (int j = 0; j < i; j++)
      {
        MenuItem localMenuItem = this.activity.optionsMenu.getItem(j);
        int k = localMenuItem.getItemId();
        // Search, drag, new-playlist and sort items are left out, and help is copied only under
        // the flat theme. Each kept item keeps its id, order and title.
        if ((k != R.id.itemSearch) && (k != R.id.itemEnableDrag) && (k != R.id.itemNewPlaylist) && (k != R.id.itemSort) && ((k != R.id.itemHelp) || (this.activity.getApp().isFlatTheme()))) {
          localMenu.add(0, k, localMenuItem.getOrder(), localMenuItem.getTitle());
        }
      }
      ContextMenuDialog.createFromContext(this.activity, new MainActivity$1$1(this), localMenu);
    }
  }
}
