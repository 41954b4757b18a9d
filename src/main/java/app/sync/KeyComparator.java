/*
 * Orders string maps by the value under key, ignoring case, and breaks ties with key2 when one was
 * given.
 */
package app.sync;

import java.util.Comparator;
import java.util.Map;

public class KeyComparator implements Comparator<Map<String, String>> {
    public Object key;
    public Object key2;

    public KeyComparator(Object key) {
        this.key = key;
    }

    public KeyComparator(Object key, Object key2) {
        this.key = key;
        this.key2 = key2;
    }

    @Override
    public int compare(Map<String, String> map1, Map<String, String> map2) {
        // Both maps need a non-null value under key, and under key2 whenever a tie sends the
        // comparison there.
        int result = map1.get(this.key).compareToIgnoreCase(map2.get(this.key));
        return (result != 0 || this.key2 == null) ? result : map1.get(this.key2).compareToIgnoreCase(map2.get(this.key2));
    }
}
