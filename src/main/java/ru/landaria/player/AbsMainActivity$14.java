/*
 * Reacts to package broadcasts for the owning activity. It strips the "package:" prefix, then
 * finishes the activity when an unlocker package changes, or recreates it and reports
 * theme-install analytics when a plugin or skin package changes. A separate intent-handler entry
 * only forwards to the activity's sleep-dialog dismissal.
 */
package ru.landaria.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ru.landaria.player.Dialogs.PluginsDialog;
import ru.landaria.player.Helpers.IntentHandler;
import ru.landaria.player.Helpers.analytics.params.ThemeInstallParams;

class AbsMainActivity$14 extends BroadcastReceiver implements IntentHandler {
   final AbsMainActivity activity;

   AbsMainActivity$14(AbsMainActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      boolean isPlugin = false;
      String dataString = intent.getDataString();
      // Broadcasts without a data string do nothing.
      if (!TextUtils.isEmpty(dataString)) {
         // Falls back to the raw data string when there is no prefix: "package:x" becomes "x",
         // while "x" stays "x".
         String packageName = dataString;
         // Package broadcasts carry data of the form "package:<name>"
         if (dataString.startsWith("package:")) {
            packageName = dataString.substring("package:".length());
         }

         boolean isUnlocker;
         if (!packageName.equals("ru.landaria.player_unlocker") && !packageName.equals("com.perm.unlocker")) {
            isUnlocker = false;
         } else {
            isUnlocker = true;
         }

         // Matches either the current or the legacy plugin list.
         if (!PluginsDialog.pluginPackages.contains(packageName) && !PluginsDialog.legacyPluginPackages.contains(packageName)) {
            isPlugin = false;
         } else {
            isPlugin = true;
         }

         boolean isSkin;
         if (!packageName.equals("ru.landaria.player.skin.redline") && !packageName.equals("ru.landaria.player.skin.exoblur") && !packageName.equals("ru.landaria.player.skin.material") && !packageName.equals("ru.landaria.player.skin.thegrand") && !packageName.equals("ru.landaria.player.skin.flat")) {
            isSkin = false;
         } else {
            isSkin = true;
         }

         // The unlocker check wins, so a package that is also a plugin or skin only finishes the
         // activity.
         if (isUnlocker) {
            this.activity.finishActivity();
         } else if (isPlugin || isSkin) {
            // Recreation and analytics run only for plugin or skin packages; any other package is
            // ignored.
            this.activity.recreate();
            App.getInstance().applyParams(ThemeInstallParams.create());
         }
      }

   }

   @Override
   public void handleIntent(Intent intent) {
      activity.onSleepDialogDismissed();
   }
}
