package app.work2;

import app.work.TaskScheduler;
import app.work.WorkLogger;

import java.util.HashMap;
import java.util.Map;

import app.model.PendingWork;

/**
 * Pending work that has been asked to run by a specific time is tracked by this class.  When that
 * time elapses, the work is handed back to the launcher by this class.  If matching work is handed
 * to this class again, the older runnable is canceled, and replaced.
 */
public class DelayedWorkTracker {

    public static final String TAG = WorkLogger.createTag("DelayedWorkTracker");

    public final WorkLauncher launcher;
    public final TaskScheduler scheduler;
    public final Map<String, Runnable> scheduledRunnables;

    public DelayedWorkTracker(WorkLauncher launcher, TaskScheduler scheduler) {
        this.launcher = launcher;
        this.scheduler = scheduler;
        scheduledRunnables = new HashMap<>();
    }

    /**
     * Schedules the given {@link PendingWork}.
     *
     * @param work The {@link PendingWork}
     */
    public void schedule(final PendingWork work) {
        // Remove the previous one if it exists.
        Runnable previous = scheduledRunnables.remove(work.id);
        if (previous != null) {
            scheduler.cancel(previous);
        }

        // Each schedule call for the same id cancels the previous runnable first, so at most one
        // pending launch exists per work id.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                WorkLogger.get().debug(TAG, String.format("Scheduling work %s", work.id));
                launcher.launch(work);
            }
        };

        scheduledRunnables.put(work.id, r);
        long now = System.currentTimeMillis();
        long delay = work.getScheduleTime() - now;
        // The delay is the absolute schedule time minus now. For example, a schedule time of
        // 10,000 ms with now at 7,500 ms gives a delay of 2,500 ms.
        scheduler.schedule(delay, r);
    }

    /**
     * Cancels work.
     *
     * @param workId The {@link PendingWork} identifier
     */
    public void cancel(String workId) {
        // The entry is removed before cancelling, so a repeated cancel for the same id does
        // nothing.
        Runnable remove = scheduledRunnables.remove(workId);
        if (remove != null) {
            scheduler.cancel(remove);
        }
    }
}
