/*
 * Holds a label, a string-to-string attribute map and an integer priority. The map is stored by
 * reference, so later caller changes show through.
 */
package app.transfer2;

import java.util.HashMap;

public class TaskInfo {

    public String label;
    public HashMap<String, String> attributes;
    public int priority;

    public TaskInfo(String label, HashMap<String, String> attributes, int priority) {
        this.label = label;
        this.attributes = attributes;
        this.priority = priority;
    }
}
