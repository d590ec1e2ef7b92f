package ru.landaria.player.Helpers;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

/**
 * Backs up the secrets (the "secure_pref" store: licence key, VK and Dropbox logins) through
 * Android Backup. Callers request a backup after a licence, VK or Dropbox login.
 */
public class LandariaBackupAgent extends BackupAgentHelper {
    private static final String PREFS_BACKUP_KEY = "prefs";

    @Override
    public void onCreate() {
        addHelper(PREFS_BACKUP_KEY, new SharedPreferencesBackupHelper(this, "secure_pref"));
    }

    public static void requestBackup(Context context) {
        new BackupManager(context).dataChanged();
    }
}
