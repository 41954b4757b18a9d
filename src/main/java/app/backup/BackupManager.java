package app.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.zenvira.smartio.backuprestore.BackupRestoreService;
import com.zenvira.smartio.models.ConnectedNetInfo;

import app.sync.BackupPreferences;
import app.sync.DeviceInfo;

/**
 * Watches the network for BackupRestoreService. isActive() says whether the cloud can be reached
 * under the user's data setting ("Option1": Wi-Fi only; "Option2": any connection). A worker that
 * loses the network waits in waitForNetwork() until the network is back (resumeBackup) or the user
 * taps Retry (notifyWorkers).
 */
public class BackupManager {
    public static BackupManager current;

    public final Context context;
    public final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (isActive() && context instanceof BackupRestoreService) {
                ((BackupRestoreService) context).resumeBackup();
            }
        }
    };
    public boolean watching;

    /** watchNetwork: resume paused workers by itself when the network comes back. */
    public BackupManager(Context context, boolean watchNetwork) {
        this.context = context;
        if (watchNetwork) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // From Android 13 a receiver says whether other apps may reach it; the system's
            // connectivity broadcast reaches it either way.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(networkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(networkReceiver, filter);
            }
            watching = true;
        }
        current = this;
    }

    public boolean isActive() {
        ConnectedNetInfo info = DeviceInfo.getConnectedNetInfo(context);
        if (BackupPreferences.getDataSettings().equals("Option1")) {
            return info.isConnectedWifi;
        }
        return info.isConnected;
    }

    public void release() {
        if (watching) {
            watching = false;
            context.unregisterReceiver(networkReceiver);
        }
        if (current == this) {
            current = null;
        }
    }

    /**
     * Called on the backup or restore worker thread after a request failed. Returns true when the
     * worker should try again: the network was down and the service woke it up; false when the
     * network is up (the failure is the server's) or there is no service.
     */
    public static boolean waitForNetwork() {
        BackupManager manager = current;
        if (manager == null || manager.isActive() || !(manager.context instanceof BackupRestoreService)) {
            return false;
        }
        ((BackupRestoreService) manager.context).pauseBackup();
        return !Thread.currentThread().isInterrupted();
    }
}
