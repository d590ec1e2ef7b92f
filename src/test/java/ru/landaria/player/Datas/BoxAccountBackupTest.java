package ru.landaria.player.Datas;

import android.app.Application;
import android.app.backup.BackupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BoxAccountBackupTest {
    @Test
    public void dropboxLoginRequestsBackup() {
        Application app = RuntimeEnvironment.getApplication();
        BoxAccount.getInstance().saveAccessToken(app, "token");
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());
    }
}
