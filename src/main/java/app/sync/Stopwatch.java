/*
 * Measures wall-clock milliseconds since a start time and can add spans to a running total. The
 * start time comes from construction, createFrom or restart. accumulate adds the span so far
 * without restarting, so two calls without a restart between them count the shared stretch twice.
 */
package app.sync;

public class Stopwatch {
    public long totalElapsed;
    public long startTime;

    public static Stopwatch create() {
        return new Stopwatch();
    }

    /**
     * startTime is taken as given, in the same milliseconds as System.currentTimeMillis.
     */
    public static Stopwatch createFrom(long startTime) {
        return new Stopwatch(startTime);
    }

    /**
     * Adds now minus startTime to totalElapsed; the caller must call restart to begin a new span.
     */
    public void accumulate() {
        System.currentTimeMillis();
        long elapsed = this.getElapsed();
        this.totalElapsed += elapsed;
    }

    public long getElapsed() {
        System.currentTimeMillis();
        return System.currentTimeMillis() - this.startTime;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getTotalElapsed() {
        return this.totalElapsed;
    }

    public void restart() {
        this.startTime = System.currentTimeMillis();
    }

    public Stopwatch() {
        this.startTime = System.currentTimeMillis();
    }

    public Stopwatch(long startTime) {
        this.startTime = startTime;
    }
}
