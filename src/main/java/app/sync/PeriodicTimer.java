/*
 * Runs a repeating tick that passes the listener the milliseconds elapsed since start() together
 * with callbackId. The object is its own TimerTask: start schedules it on a new Timer with the
 * first tick one period in, and stop cancels both and drops the listener so that late ticks do
 * nothing.
 */
package app.sync;

import callbacks.SharingHelper;

import java.util.Timer;
import java.util.TimerTask;

public class PeriodicTimer extends TimerTask {

    public long startTime;
    public SharingHelper listener;
    public TimerTask task;
    public Timer timer;

    public int callbackId = -1;
    public long periodMillis=1000;

    public PeriodicTimer(SharingHelper n) {
        listener = n;
    }

    public void start() {
        startTime = System.currentTimeMillis();
        task = this;
        timer = new Timer();

        try {
            // A TimerTask can be scheduled only once, so calling start again after stop throws
            // here, and the exception is only printed.
            timer.schedule(task, periodMillis, periodMillis);
        } catch (Exception p) {
            p.printStackTrace();
        }
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }

        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        listener = null;
    }

    @Override
    public void run() {
        if (listener != null) {
            long dt = System.currentTimeMillis() - startTime;
            listener.onTimerTick(dt,callbackId);
        }
    }
}
