package app.sync;

/**
 * Contract for capping an action to a count limit per time interval.
 */
public interface FrequencyCap {
    boolean isCapped();

    void onAction();

    void setIntervalMillis(long intervalMillis);

    void setLimit(int limit);
}
