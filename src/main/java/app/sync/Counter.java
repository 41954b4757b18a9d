/*
 * Contract for a running total that can be read, overwritten and reported as enabled or not.
 */
package app.sync;

public interface Counter {
    Long getTotal();

    boolean isEnabled();

    void setTotal(long value);
}
