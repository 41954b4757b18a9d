package app.backup;

/**
 * The screen running a backup or restore: BackupRestoreService tells it when the work waits for
 * the network (paused) and when it goes on (resumed). Both calls may come from a worker thread.
 */
public interface ProgressListener {
    void onPaused();

    void onResumed();
}
