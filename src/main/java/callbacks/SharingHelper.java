package callbacks;

/**
 * Ticks of app.sync.PeriodicTimer: milliseconds since start and the timer's id.
 */
public interface SharingHelper {
    void onTimerTick(long elapsedMillis, int id);
}
