/*
 * Contract converting a value of type T into a string.
 */
package app.sync;

public interface Mapper<T> {
    String map(T value);
}
