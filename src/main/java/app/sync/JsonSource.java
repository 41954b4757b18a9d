/*
 * Contract yielding a JSONArray, either from raw text or from a URL.
 */
package app.sync;

import org.json.JSONArray;

public interface JsonSource {
    JSONArray fetchArray(String raw);

    JSONArray fetchRemoteArray(String url);
}
