/*
 * Caps an action by count and time. onAction counts uses, and once count reaches limit it stores
 * the current time in memory and through Counter.setTotal. isCapped then stays true until
 * intervalMillis has passed. The stored time is read back from Counter at construction, so a
 * pending wait carries over to a new instance.
 */
package app.sync;

import javax.inject.Inject;

public final class FrequencyCapImpl implements FrequencyCap {
    public int count;
    public final Counter preference;
    public int limit;
    public long intervalMillis;
    public Long lastShownTime;

    @Inject
    public FrequencyCapImpl(Counter appPreference) {
        this.preference = appPreference;
        // Defaults are one action per hour (3600000 ms) until setLimit or setIntervalMillis change
        // them.
        this.limit = 1;
        this.intervalMillis = 3600000L;
        this.lastShownTime = appPreference.getTotal();
    }

    @Override
    public boolean isCapped() {
        // Once the window has passed since the limit was reached, counting starts again.
        if (reachedLimit() && isIntervalElapsed()) {
            this.count = 0;
        }
        // Example with limit 1: after one onAction, count is 1 and the time is saved, so this
        // returns true for the next hour. After that it resets count to 0 and returns false.
        return reachedLimit() || !isIntervalElapsed();
    }

    @Override
    public void setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    @Override
    public void onAction() {
        this.count++;
        recordShown();
    }

    @Override
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public final void recordShown() {
        if (reachedLimit()) {
            this.preference.setTotal(System.currentTimeMillis());
            this.lastShownTime = Long.valueOf(System.currentTimeMillis());
        }
    }

    public final boolean reachedLimit() {
        return this.count >= this.limit;
    }

    public final boolean isIntervalElapsed() {
        // No stored time means no wait is pending.
        if (this.lastShownTime == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        Long l = this.lastShownTime;
        if (l == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        return now - l.longValue() > this.intervalMillis;
    }
}
