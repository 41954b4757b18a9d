package app.backup;

import app.sync.AsyncTaskUtils;
import app.sync.HttpPostTask;
import app.sync.LoginSession;
import app.sync.UserDeviceStore;
import app.transfer.ServerUrls;

/**
 * The cloud requests around a restore that are not the data itself: the categories the chosen
 * device has in the cloud, the server log of an operation on this device, and unscheduling the
 * automatic backup.
 */
public class RestoreFetcher {

    /** Asks restore_options for the chosen device's backed-up categories; the body or "" on failure. */
    public static void fetch(final FetchCallback callback) {
        HttpPostTask task = new HttpPostTask(ServerUrls.getRestoreOptionsUrl(), new HttpPostTask.TaskListener() {
            @Override
            public void onTaskComplete(HttpPostTask task) {
                callback.onSuccess(task.failed ? "" : task.result);
            }
        });
        task.addParam("user_token", LoginSession.getToken());
        task.addParam("device_token", UserDeviceStore.getDeviceIdRestore());
        AsyncTaskUtils.executeTask(task);
    }

    /**
     * Records an operation on a device's cloud data in the server's log (op 4: the user logged out
     * of that device). Runs in the background; the answer is not awaited.
     */
    public static void fetchRestoreData(String deviceToken, int operation, String message) {
        HttpPostTask task = new HttpPostTask(ServerUrls.getLogUrl());
        task.addParam("user_token", LoginSession.getToken());
        task.addParam("device_token", deviceToken);
        task.addParam("operation", String.valueOf(operation));
        task.addParam("message", message);
        AsyncTaskUtils.executeTask(task);
    }

    /** Unschedules the automatic backup on the server; blocks, and throws when it fails. */
    public static void cancelRestoreData(Long scheduledId) throws Exception {
        HttpPostTask task = new HttpPostTask(ServerUrls.getUnscheduleBackupUrl());
        task.addParam("user_token", LoginSession.getToken());
        task.addParam("device_token", UserDeviceStore.getDeviceToken());
        task.addParam("scheduled_id", String.valueOf(scheduledId));
        task.doInBackground();
        if (task.failed) {
            throw new Exception(task.error == null ? "unschedule_backup failed" : task.error.getMessage());
        }
    }
}
