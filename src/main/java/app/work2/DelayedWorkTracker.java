package app.work2;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.background.greedy.GreedyScheduler;

import java.util.HashMap;
import java.util.Map;

import androidx.work.impl.model.WorkSpec;

/**
 * Pending work that has been asked to run by a specific time is tracked by this class.  When that
 * time elapses, the work is handed back to the launcher by this class.  If matching work is handed
 * to this class again, the older runnable is canceled, and replaced.
 */
public class DelayedWorkTracker {

    public static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

    public final GreedyScheduler launcher;
    public final RunnableScheduler scheduler;
    public final Map<String, Runnable> scheduledRunnables;

    public DelayedWorkTracker(GreedyScheduler launcher, RunnableScheduler scheduler) {
        this.launcher = launcher;
        this.scheduler = scheduler;
        scheduledRunnables = new HashMap<>();
    }

    /**
     * Schedules the given {@link WorkSpec}.
     *
     * @param work The {@link WorkSpec}
     */
    public void schedule(final WorkSpec work) {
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
                Logger.get().debug(TAG, String.format("Scheduling work %s", work.id));
                launcher.schedule(work);
            }
        };

        scheduledRunnables.put(work.id, r);
        long now = System.currentTimeMillis();
        long delay = work.calculateNextRunTime() - now;
        // The delay is the absolute schedule time minus now. For example, a schedule time of
        // 10,000 ms with now at 7,500 ms gives a delay of 2,500 ms.
        scheduler.scheduleWithDelay(delay, r);
    }

    /**
     * Cancels work.
     *
     * @param workId The {@link WorkSpec} identifier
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
