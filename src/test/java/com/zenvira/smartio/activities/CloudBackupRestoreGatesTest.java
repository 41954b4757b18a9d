package com.zenvira.smartio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import org.robolectric.shadows.ShadowStatFs;

import android.content.Intent;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.sync.LoginSession;
import app.sync.StorageStats;
import app.sync.UserDeviceStore;

/** Where the dashboard's Backup and Restore lead, from the device's plan state. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupRestoreGatesTest {

    private static String backupLeadsTo(boolean isProtected, long protectedStorage, int active) throws Exception {
        UserDeviceStore.setDeviceProtected(isProtected);
        UserDeviceStore.setProtectedStorage(protectedStorage);
        UserDeviceStore.setDeviceActive(active);
        CloudBackupRestoreActivity screen = Robolectric.setupActivity(CloudBackupRestoreActivity.class);
        screen.onBackupClicked(screen.findViewById(R.id.btnBackup));
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    @Test
    public void backupNeedsAProtectedDeviceWithRoomOnAnActivePlan() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 500);
        long enough = StorageStats.getTotalStorageBytes() + 1;
        assertEquals("CloudProtectDeviceActivity", backupLeadsTo(false, enough, 1));
        assertEquals("CloudSubscriptionUpgarde", backupLeadsTo(true, 1, 1));
        assertEquals("CloudSubscriptionReactivate", backupLeadsTo(true, enough, 0));
        assertEquals("CloudBackupActivity", backupLeadsTo(true, enough, 1));
    }

    @Test
    public void backupAndRestoreDoNotRunAtOnce() {
        CloudBackupRestoreActivity screen = Robolectric.setupActivity(CloudBackupRestoreActivity.class);
        App.getInstance().isLoading = true;
        screen.onRestoreClicked(screen.findViewById(R.id.btnRestore));
        App.getInstance().isLoading = false;
        App.getInstance().isReady = true;
        screen.onBackupClicked(screen.findViewById(R.id.btnBackup));
        App.getInstance().isReady = false;
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theCloudEntryAsksToSignInUntilLoggedIn() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.onBackupRestoreClicked(null);
        assertEquals(CloudLoginSignupActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        LoginSession.saveLogin("alice@example.com", "alice_1", "u-1");
        home.onBackupRestoreClicked(null);
        assertEquals(CloudBackupRestoreActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
