/*
 * Loads items of type T from a string and maps lists of them to names.
 */
package app.sync;

import java.util.List;

public interface ListSource<T> {
    List<String> filterNames(boolean flag, List<? extends T> list);

    List<T> loadList(String data);
}
