package app.work;

/**
 * A Scheduler for running tasks
 */
public interface TaskScheduler {
    
    /**
     * Hands the given command to the scheduler
     *
     * @param command runnable to execute
     */
    void execute(Runnable command);
    
    /**
     * Schedules the given command to run after a specific delay
     *
     * @param delayInMillis delay in milliseconds
     * @param command command to run
     */
    void schedule(long delayInMillis, Runnable command);
}
