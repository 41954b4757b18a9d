/*
 * Parses text into org.json arrays without throwing on malformed input. Failures and unexpected
 * top-level values become an empty array.
 */
package app.sync;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import kotlin.jvm.internal.Intrinsics;

public final class SafeJsonParser implements JsonSource {
    @Inject
    public SafeJsonParser() {
    }

    @Override
    public JSONArray fetchArray(String json) {
        Intrinsics.checkNotNullParameter(json, "json");
        try {
            return new JSONArray(json);
        } catch (Throwable th) {
            // Unparsable input yields an empty array
            return new JSONArray();
        }
    }

    @Override
    public JSONArray fetchRemoteArray(String data) {
        Intrinsics.checkNotNullParameter(data, "data");
        try {
            Object parsedValue = new JSONTokener(data).nextValue();
            // A JSON object is wrapped as a single string element; anything else that is not an array gives an empty array
            return parsedValue instanceof JSONObject ? fetchArray(quoteJsonString(data)) : parsedValue instanceof JSONArray ? fetchArray(data) : new JSONArray();
        } catch (Throwable th) {
            return new JSONArray();
        }
    }

    public String quoteJsonString(String data) {
        Intrinsics.checkNotNullParameter(data, "data");
        JSONArray jsonData = new JSONArray();
        jsonData.put(data);
        // Serialising a one-element array is what quotes and escapes the text, so fetchArray can
        // parse it back as a single string element.
        String localData = jsonData.toString();
        Intrinsics.checkNotNullExpressionValue(localData, "jsonObject.toString()");
        return localData;
    }
}
