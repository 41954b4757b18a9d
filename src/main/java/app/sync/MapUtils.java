package app.sync;

import java.util.HashMap;
import java.util.Set;

public class MapUtils {

    // The method to compare two HashMaps
    public static boolean mapsEqual(HashMap cm1, HashMap cm2) {

        // Return true if both the references points
        // to the same object
        if (cm1 == cm2)
            return true;

        // Return false if either of the references is null.
        if ((cm1 == null) || (cm2 == null))
            return false;

        // Keys must match exactly, but two String values match ignoring case, e.g. {"k":"Abc"}
        // equals {"k":"aBC"}. Other values use equals, and a null value matches only null.
        Set cm1_keys = cm1.keySet();
        Set cm2_keys = cm2.keySet();
        if (cm1_keys.size() != cm2_keys.size())
            return false;

        for (Object key : cm1_keys) {

            // Invoke the equals() of retrieved Value class Type to compare it with
            // other Map's value object

            if (!cm2.containsKey(key))
                return false;

            Object cm1_val = cm1.get(key);
            Object cm2_val = cm2.get(key);

            if (cm1_val == cm2_val)
                continue;

            if (cm1_val == null || cm2_val == null)
                return false;

            if ((cm1_val instanceof String) && (cm2_val instanceof String)) {
                if (!((String) cm1_val).equalsIgnoreCase((String) cm2_val)) {
                    return false;
                }
            } else {
                if (!cm1_val.equals(cm2_val)) {
                    return false;
                }

            }

        }

        return true;
    }

    /**
     * Same value rule as mapsEqual, for one key. The key must be present in both maps, so a key
     * missing from either gives false, except that the same map passed twice returns true before
     * any key check.
     */
    public static boolean valuesEqualForKey(HashMap cm1, HashMap cm2, Object key) {
        if (cm1 == cm2)
            return true;

        // Return false if either of the references is null.
        if ((cm1 == null) || (cm2 == null))
            return false;

        if (!cm1.containsKey(key) || !cm2.containsKey(key))
            return false;

        // Invoke the equals() of retrieved Value class Type to compare it with
        // other Map's value object

        Object cm1_val = cm1.get(key);
        Object cm2_val = cm2.get(key);

        if (cm1_val == cm2_val)
            return true;

        if (cm1_val == null || cm2_val == null)
            return false;

        if ((cm1_val instanceof String) && (cm2_val instanceof String)) {
            if (!((String) cm1_val).equalsIgnoreCase((String) cm2_val)) {
                return false;
            }
        } else {
            if (!cm1_val.equals(cm2_val)) {
                return false;
            }

        }

        return true;

    }
}
