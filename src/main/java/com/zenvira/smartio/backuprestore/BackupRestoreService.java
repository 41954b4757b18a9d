/*
 * Bound service that starts and stops backup and restore work and lets a worker thread pause on
 * its own thread monitor until woken. Binding also starts the service, START_STICKY asks the
 * system to recreate it if killed, and clients reach it through LocalBinder. Each start call
 * creates a thread that marks the BackupTask or RestoreTask singleton running and hands it the
 * items; stop calls reset the task, interrupt that thread and stop the service. A local
 * "stop_operation" broadcast runs applyPendingStops on a fresh thread, which stops whichever
 * operation the App flags isLoading or isReady mark but keeps the service running. All backup and
 * restore operations except pauseBackup are synchronized on the service instance.
 */
package com.zenvira.smartio.backuprestore;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.smartio.App;

import java.util.List;

import app.backup.BackupManager;
import app.backup.BackupTask;
import app.backup.ProgressListener;
import app.backup.RestoreTask;

public class BackupRestoreService extends Service {
    /**
     * Returned by every onBind so clients in the same process call the service directly.
     */
    public final IBinder binder = new LocalBinder();

    /**
     * Replaced on each start call; pause, resume, notify and stop use the most recent ones as wait
     * monitors and interrupt targets, and they are null before the first start.
     */
    public Thread backupThread, restoreThread;

    public ProgressListener progressListener;

    /**
     * Created in onCreate and released in onDestroy; isBackingUp reports its active state.
     */
    public BackupManager backupManager;

    // Handles "stop_operation" broadcasts off the main thread
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Since applyPendingStops is synchronized, this thread may block until a running start
            // or stop call finishes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runPendingStops(BackupRestoreService.this);
                }
            }).start();
        }
    };

    public static void runPendingStops(BackupRestoreService service) {
        service.applyPendingStops();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Starting itself on bind keeps the service alive after the last client unbinds, until a
        // stop call runs stopSelf.
        startService(new Intent(this, BackupRestoreService.class));
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        backupManager = new BackupManager(this, true);

        // Registered with LocalBroadcastManager, so only broadcasts sent inside the app's process
        // reach it; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("stop_operation"));
    }

    @Override
    public void onDestroy() {
        backupManager.release();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);

        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it, with a null intent, which is not read
        // here.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public synchronized boolean isBackingUp() {
        return backupManager.isActive();
    }

    /**
     * Called on the worker thread that waits: it waits on its own thread's monitor (not this
     * service's, so resumeBackup and notifyWorkers can run) until one of them or a stop wakes it.
     */
    public void pauseBackup() {
        if (BackupTask.getInstance().isRunning()) {
            // A backup worker waits only while the task's active flag is false; a restore worker
            // waits only while no stop is requested.
            if (!BackupTask.getInstance().active) {
                if (progressListener != null)
                    progressListener.onPaused();

                // Any exception, including an interrupt from a stop call, ends the wait silently
                // and returns to the caller.
                try {
                    synchronized (backupThread) {
                        backupThread.wait();
                    }
                } catch (Exception e) {

                }
            }
        } else {
            if (RestoreTask.getInstance().isRunning()) {
                if (!RestoreTask.getInstance().stopRequested) {
                    if (progressListener != null)
                        progressListener.onPaused();

                    try {
                        synchronized (restoreThread) {
                            restoreThread.wait();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Uses the same checks as pauseBackup, so onResumed is reported only when a worker may be
     * waiting; notifyAll wakes every thread waiting on that thread object.
     */
    public synchronized void resumeBackup() {
        if (BackupTask.getInstance().isRunning()) {
            if (!BackupTask.getInstance().active) {
                if (progressListener != null)
                    progressListener.onResumed();

                try {
                    synchronized (backupThread) {
                        backupThread.notifyAll();
                    }
                } catch (Exception e) {

                }
            }
        } else {
            if (RestoreTask.getInstance().isRunning()) {
                if (!RestoreTask.getInstance().stopRequested) {
                    if (progressListener != null)
                        progressListener.onResumed();

                    try {
                        synchronized (restoreThread) {
                            restoreThread.notifyAll();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Wakes the chosen worker without the onResumed callback; true picks the backup thread, false
     * the restore thread.
     */
    public synchronized void notifyWorkers(boolean isBackupRequest) {
        if (isBackupRequest) {
            if (BackupTask.getInstance().isRunning() && !BackupTask.getInstance().active) {
                try {
                    synchronized (backupThread) {
                        backupThread.notifyAll();
                    }
                } catch (Exception e) {

                }
            }
        } else {
            if (RestoreTask.getInstance().isRunning() && !RestoreTask.getInstance().stopRequested) {
                try {
                    synchronized (restoreThread) {
                        restoreThread.notifyAll();
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    public synchronized void startBackup(final List<String> items) {
        // The thread marks the task as running and hands over the items; the task backs them up on
        // this thread, which ends with it. The field is replaced on each call.
        backupThread = new Thread(new Runnable() {
            @Override
            public void run() {
                BackupTask.getInstance().setRunning(true);
                BackupTask.getInstance().setItems(items);
            }
        });
        backupThread.start();
    }

    /**
     * Same pattern as startBackup, for RestoreTask and restoreThread.
     */
    public synchronized void startRestore(final List<String> items) {
        restoreThread = new Thread(new Runnable() {
            @Override
            public void run() {
                RestoreTask.getInstance().setRunning(true);
                RestoreTask.getInstance().setItems(items);
            }
        });
        restoreThread.start();
    }

    /**
     * Clears App.isLoading even when no backup is running; a running backup is cancelled, marked
     * inactive, interrupted and reset, and the service stops.
     */
    public synchronized void stopBackup() {
        App.getInstance().isLoading = false;

        if (BackupTask.getInstance().isRunning()) {
            BackupTask.getInstance().cancelTask();
            BackupTask.getInstance().active = false;

            try {
                // A null backupThread throws inside this try and is ignored.
                backupThread.interrupt();
            } catch (Exception e) {

            }

            BackupTask.getInstance().reset();
            stopSelf();
        }
    }

    /**
     * Clears App.isReady, then, if a restore is running, marks the task not running, interrupts
     * restoreThread, resets the task and stops the service.
     */
    public synchronized void stopRestore() {
        App.getInstance().isReady = false;

        if (RestoreTask.getInstance().isRunning()) {
            RestoreTask.getInstance().stopRequested = false;
            RestoreTask.getInstance().setRunning(false);

            try {
                restoreThread.interrupt();
            } catch (Exception e) {

            }

            RestoreTask.getInstance().reset();
            stopSelf();
        }
    }

    // Stops the backup and/or restore that were flagged for stopping, without stopping the service
    public final synchronized void applyPendingStops() {
        // A backup is stopped only when isLoading is set and the task's active flag is false;
        // isLoading is cleared before the running check.
        if (App.getInstance().isLoading && !BackupTask.getInstance().active) {
            App.getInstance().isLoading = false;

            if (BackupTask.getInstance().isRunning()) {
                BackupTask.getInstance().cancelTask();
                BackupTask.getInstance().active = false;

                try {
                    backupThread.interrupt();
                } catch (Exception e) {

                }

                BackupTask.getInstance().reset();
            }
        }

        // The restore branch needs isReady set and no stop requested; unlike stopRestore, stopSelf
        // is never called here.
        if (App.getInstance().isReady && !RestoreTask.getInstance().stopRequested) {
            App.getInstance().isReady = false;

            if (RestoreTask.getInstance().isRunning()) {
                RestoreTask.getInstance().stopRequested = false;
                RestoreTask.getInstance().setRunning(false);

                try {
                    restoreThread.interrupt();
                } catch (Exception e) {

                }

                RestoreTask.getInstance().reset();
            }
        }
    }

    public class LocalBinder extends Binder {
        public BackupRestoreService getService() {
            return BackupRestoreService.this;
        }
    }
}
