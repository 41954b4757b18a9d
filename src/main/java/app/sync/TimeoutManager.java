/*
 * Wraps a one-shot Timer that calls the listener's onTimeout with timeoutId once delayMillis have
 * passed. schedule replaces any pending timeout with a fresh Timer and task, and cancelTask stops
 * the pending one. reset does the same and also drops the listener, so a later firing does
 * nothing.
 */
package app.sync;

import callbacks.TimeoutListener;

import java.util.Timer;
import java.util.TimerTask;

public class TimeoutManager {

    public int timeoutId;
    public long delayMillis;
    public TimeoutListener callback;
    public TimerTask task;
    public Timer timer;

    public TimeoutManager(long delayMilliSeconds, TimeoutListener x) {
        this(-1, delayMilliSeconds, x);
    }

    public TimeoutManager(int id, long delayMilliSeconds, TimeoutListener x) {
        // Zero and negative delays are both rejected, each with its own message; the two-argument
        // constructor passes id -1.
        if (delayMilliSeconds <= 0) {
            if (delayMilliSeconds == 0) {
                throw new IllegalArgumentException("Non-positive period, update logic for period of schedule");
            } else
                throw new IllegalArgumentException("Negative delay of timer in TimeOutManager");
        }

        timeoutId = id;
        delayMillis = delayMilliSeconds;
        callback = x;
    }

    public void cancelTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.cancel();
        }

    }

    public void reset() {
        cancelTask();
        timer = null;
        callback = null;
    }

    public void schedule() {
        // Cancelling first means this object has at most one pending timeout at a time.
        cancelTask();
        task = new TimerTask() {
            @Override
            public void run() {

                // The listener is read when the task fires, not when it is scheduled, so calling
                // reset() before then suppresses the callback.
                TimeoutListener listener = getCallback();
                if (listener != null) {
                    listener.onTimeout(getTimeoutId());
                }
            }
        };
        timer = new Timer();

        try {
            timer.schedule(task, delayMillis);
        } catch (Exception p) {
            p.printStackTrace();
        }
    }

    /**
     * @return the callback
     */
    private TimeoutListener getCallback() {
        return callback;
    }

    /**
     * @return the timeoutId
     */
    private int getTimeoutId() {
        return timeoutId;
    }
}
