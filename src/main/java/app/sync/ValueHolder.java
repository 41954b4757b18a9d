/*
 * Contract for a single mutable long value with a getter and a setter.
 */
package app.sync;

public interface ValueHolder {
    long getValue();

    void setValue(long value);
}
