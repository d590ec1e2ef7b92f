/*
 * Forwards a click on the popup menu built by MainActivity$1 to the activity's
 * onOptionsItemSelected, so popup items behave like options-menu items.
 */
package ru.landaria.player;

import android.view.MenuItem;
import android.widget.PopupMenu;

class MainActivity$1$1
  implements PopupMenu.OnMenuItemClickListener
{
  final MainActivity$1 menuRunnable;
  
  MainActivity$1$1(MainActivity$1 paramRunnable)
  {
    this.menuRunnable = paramRunnable;
  }
  
  @Override
  public boolean onMenuItemClick(MenuItem paramMenuItem)
  {
    return this.menuRunnable.activity.onOptionsItemSelected(paramMenuItem);
  }
}
