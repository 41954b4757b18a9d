/*
 * Converts between app data and JSON text, using org.json for hand-built objects and arrays and
 * Gson for typed objects, and saves some results in the app's SharedPreferences. The null-tolerant
 * getters return a fixed fallback instead of throwing, so callers can read optional fields without
 * try blocks. Transfer items go out through serializeItems and come back through parseItems. The
 * serializer writes every scalar as a string and every list as the JSON text of an array. The
 * parser copies back only a fixed set of keys and turns the sent-array key back into a list.
 * loadEstimations replaces the app-wide cachedValues map.
 */
package com.zenvira.smartio.util;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.zenvira.smartio.App;
import com.zenvira.smartio.models.InAppConfigResponse;
import com.zenvira.smartio.models.TimeInfo;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.transfer2.CategoryList;

import app.adapters.FileKeys;
import app.adapters.TransferListAdapter;

import app.sync.Stopwatch;

public class JsonHelper {

    // Name Value Pair Setters for JSONObject
    public static void putInt(JSONObject json, String key, int value) {

        // A JSONException from the put is printed and dropped, so the object is left unchanged for
        // this key.
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as putInt but for strings; any JSONException is logged and swallowed.
     */
    public static void putString(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<String> parseStringList(String string) {
        // An empty or null input gives a new empty list rather than null; otherwise Gson builds
        // the list from the JSON text.
        ArrayList<String> list = null;
        if (TextUtils.isEmpty(string)) {
            list = new ArrayList<>();
        } else {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            list = gson.fromJson(string, new TypeToken<ArrayList<String>>() {
            }.getType());
        }
        return list;
    }

    /**
     * Returns a map of String to TimeInfo, typed loosely as HashMap<?, ?>. Callers must cast it to
     * use it.
     */
    public static HashMap<?, ?> parseTimeInfoMap(String string) {
        HashMap<?, ?> list = null;
        if (!TextUtils.isEmpty(string)) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            list = gson.fromJson(string, new TypeToken<HashMap<String, TimeInfo>>() {
            }.getType());
        }
        // The empty-map fallback covers both empty input and a Gson result of null, so the caller
        // never receives null here.
        return list != null ? list : new HashMap<String, TimeInfo>();
    }

    /**
     * Empty input yields a Stopwatch built with its no-argument constructor instead of Gson
     * output.
     */
    public static Stopwatch parseServerSettings(String string) {
        Stopwatch stopwatch;
        if (TextUtils.isEmpty(string)) {
            stopwatch = new Stopwatch();
        } else {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            stopwatch = gson.fromJson(string, new TypeToken<Stopwatch>() {
            }.getType());
        }
        return stopwatch;
    }

    /**
     * Pretty printing only changes the whitespace of the stored text; the parse methods read
     * either form. commit() writes synchronously before returning.
     */
    public static void saveStringList(ArrayList<String> list, String prefsKey) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String toJSon = gson.toJson(list);
        Log.v("sender123", "string " + toJSon);
        SharedPreferences.Editor prefsEditor = App.getInstance().prefs.edit();
        prefsEditor.putString(prefsKey, toJSon);
        prefsEditor.commit();
    }

    /**
     * Writes the map's Gson JSON under prefsKey; parseTimeInfoMap can read it back when the values
     * are TimeInfo objects.
     */
    public static void saveMap(HashMap<?, ?> map, String prefsKey) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String toJSon = gson.toJson(map);
        SharedPreferences.Editor prefsEditor = App.getInstance().prefs.edit();
        prefsEditor.putString(prefsKey, toJSon);
        prefsEditor.commit();
    }

    /**
     * Argument order is key first, unlike saveStringList and saveMap.
     */
    public static void saveStopwatch(String prefsKey, Stopwatch map) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String toJSon = gson.toJson(map);
        SharedPreferences.Editor prefsEditor = App.getInstance().prefs.edit();
        prefsEditor.putString(prefsKey, toJSon);
        prefsEditor.commit();
    }

    // this method serializes given list of hashmaps to serialized strings
    // then returns this serialized strings as JSONArray string
    public static String serializeItems(ArrayList<HashMap<String, Object>> items)
            throws IOException {
        // If the hand-built serializer hits a ConcurrentModificationException, Gson output is
        // returned instead. That output keeps native JSON types, so booleans and numbers are not
        // quoted the way serializeToJsonArray quotes them.
        String result = "";
        try {
            result = serializeToJsonArray(items);
        } catch (ConcurrentModificationException e) {
            result = serializeWithGson(items);
        }

        return result;
    }

    /**
     * Builds one JSONObject per map and returns them as a JSON array string. Scalars become
     * strings, lists become the text of a JSON array, JSONArray values are left out, and any other
     * type or a null value raises IOException. For example, {count=3, done=true} becomes
     * {"count":"3","done":"true"}.
     */
    public static String serializeToJsonArray(ArrayList<HashMap<String, Object>> items)
            throws IOException {

        // make copy of items arraylist to avoid java.util.ConcurrentModificationException
        // while iterating for serializing
        CopyOnWriteArrayList<HashMap<String, Object>> copyItems =
                new CopyOnWriteArrayList<HashMap<String, Object>>(
                        items);

        JSONArray JSONItems = new JSONArray();
        // Only the outer list is copied. Each inner HashMap is iterated directly, so a concurrent
        // change to one still throws, which serializeItems catches.
        for (int i = 0; i < copyItems.size(); i++) {
            HashMap<String, Object> transferItemMap = copyItems.get(i);
            JSONObject JSONItem = new JSONObject();
            for (Map.Entry<String, Object> entry : transferItemMap.entrySet()) {
                String key = entry.getKey();
                Object val = entry.getValue();
                if (val instanceof String) {
                    try {
                        JSONItem.put(key, val);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        throw new IOException("Unable to serialize data of Type:" + val.getClass()
                                .toString() + " Exception: " + e.getMessage());
                    }
                } else if (val instanceof ArrayList<?>) {
                    try {
                        // The list is stored as a string holding JSON, not as a nested array. For
                        // example, [a, b] becomes "[\"a\",\"b\"]". parseItems unwraps this form
                        // for the sent-array key.
                        JSONItem.put(key,
                                listToJson((ArrayList<String>) val));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        throw new IOException("Unable to serialize data of Type:" + val.getClass()
                                .toString() + " Exception: " + e.getMessage());
                    }
                } else if (val instanceof Boolean) {
                    try {
                        // Booleans are written as the strings "true" and "false", so readers get a
                        // String back, not a Boolean.
                        JSONItem.put(key, (Boolean) val ? "true" : "false");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        throw new IOException("Unable to serialize data of Type:" + val.getClass()
                                .toString() + " Exception: " + e.getMessage());
                    }
                } else if (val instanceof Integer) {
                    try {
                        // Integer, Double and Long all go through String.valueOf. For example, 2.5
                        // becomes "2.5" and 7L becomes "7".
                        JSONItem.put(key, String.valueOf(val));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        throw new IOException("Unable to serialize data of Type:" + val.getClass()
                                .toString() + " Exception: " + e.getMessage());
                    }
                } else if (val instanceof Double) {
                    try {
                        JSONItem.put(key, String.valueOf(val));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        throw new IOException("Unable to serialize data of Type:" + val.getClass()
                                .toString() + " Exception: " + e.getMessage());
                    }
                } else if (val instanceof Long) {
                    try {
                        JSONItem.put(key, String.valueOf(val));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        throw new IOException("Unable to serialize data of Type:" + val.getClass()
                                .toString() + " Exception: " + e.getMessage());
                    }
                } else if (val instanceof JSONArray) {
                    // JSONArray values are skipped
                } else {
                    // Reached for null and for any type not listed above; the message says "null"
                    // when there is no class to report.
                    throw new IOException("Unable to serialize data of Type:" + (val == null
                            ? "null" : val.getClass().toString()));
                }

            }
            // An item whose only values are JSONArrays is still added, as an empty object.
            JSONItems.put(JSONItem);
        }

        return JSONItems.toString();
    }

    public static String serializeWithGson(ArrayList<HashMap<String, Object>> items) {
        // A plain Gson serializes each map with native types and without pretty printing.
        Gson gson = new Gson();
        return gson.toJson(items);
    }

    /**
     * Returns the raw elements, which may be Strings, Numbers, Booleans, JSONObjects or
     * JSONArrays. A null array gives an empty list.
     */
    public static ArrayList toList(JSONArray jsonArray) {
        ArrayList list = new ArrayList();
        // The null check sits in the loop condition, so a null array ends the loop before the
        // first call to length().
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            try {
                list.add(jsonArray.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    // this method returns arraylist of the elements of a json array string
    public static ArrayList parseJsonList(String jsonArrayString) {
        // Malformed text fails in the JSONArray constructor before any element is added, so it
        // yields an empty list, as do null and "".
        ArrayList list = new ArrayList();
        if (jsonArrayString != null && jsonArrayString.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(jsonArrayString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        list.add(jsonArray.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    // Name Value Pair Setters for JSONObject
    public static void putObject(JSONObject json, String key, Object value) {
        // Any value org.json accepts can be put here; a JSONException is logged and the key is not
        // set.
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
//    Deserialization

    public static InAppConfigResponse parseInAppConfig(String inAppNameObjStr) {
        // Gson maps the JSON fields straight onto InAppConfigResponse; a null or empty input
        // string gives null without reaching the catch.
        Gson gson = new Gson();
        // An unparsable reply gives null, which the caller reports as an unknown answer.
        try {
            return gson.fromJson(inAppNameObjStr, new TypeToken<InAppConfigResponse>() {
            }.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * The boolean goes in as a JSON boolean, not a string. For example, ("ok", true, "msg", "hi")
     * gives {"ok":true,"msg":"hi"}.
     */
    public static String buildPairJson(String key1, boolean arg1, String key2, String arg2) {
        JSONObject json = new JSONObject();
        try {
            json.put(key1, arg1);
            json.put(key2, arg2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * The argument is stored as one string element, not parsed. For example, {"a":1} becomes
     * ["{\"a\":1}"].
     */
    public static String wrapInJsonArray(String objJsonString) {
        JSONArray arrayJson = new JSONArray();
        arrayJson.put(objJsonString);
        return arrayJson.toString();
    }

    //this method receives serialized string and deserializes it to give list of hashmap items
    public static synchronized ArrayList<HashMap<String, Object>> parseItems(
            String serializedString)
            throws IOException {
        // Each array element produces one map, so the result has as many maps as the array has
        // elements, even when an element holds none of the listed keys. The method is
        // synchronized, so concurrent calls run one after another.
        ArrayList<HashMap<String, Object>> retrievedItems = new ArrayList<HashMap<String,
                Object>>();

        try {
            JSONArray jsonArray = new JSONArray(serializedString);
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, Object> transferItemMap = new HashMap<String, Object>();
                try {
                    // An element that is not a JSONObject fails this cast with ClassCastException,
                    // which neither catch here handles.
                    JSONObject item = (JSONObject) jsonArray.get(i);
                    if (item != null) {
                        // keys copied from each item
                        String[] tempKeys = {
                                TransferListAdapter.nameKey,
                                TransferListAdapter.selectedKey,
                                TransferListAdapter.doneKey,
                                TransferListAdapter.waitingKey,
                                TransferListAdapter.skippedKey,
                                TransferListAdapter.canInstallKey,
                                TransferListAdapter.arrSentKey,
                                TransferListAdapter.scountKey,
                                TransferListAdapter.fcountKey,
                                TransferListAdapter.duplicateCountKey,
                                TransferListAdapter.farrayKey,
                                TransferListAdapter.currentValKey,
                                TransferListAdapter.totalValKey,
                                TransferListAdapter.unitValKey,
                                TransferListAdapter.isInBytesKey,
                                TransferListAdapter.timeLeftKey,
                                TransferListAdapter.estimationStartKey,
                                TransferListAdapter.startTimeKey,
                                TransferListAdapter.sizeInBytesKey,
                                TransferListAdapter.countKey,
                        };
                        for (int j = 0; j < tempKeys.length; j++) {
                            String key = tempKeys[j];
                            // Only keys in tempKeys are copied; any other field in the item is
                            // dropped.
                            if (item.has(key)) {
                                // Other values keep the type they had in JSON. Because
                                // serializeToJsonArray wrote scalars as strings, a count of 3
                                // comes back as the String "3".
                                if (key.equals(FileKeys.KEY_ARR_SENT)) {
                                    // the value may be stored as a json string or as an array
                                    Object val = item.get(key);
                                    if (val instanceof String) {
                                        String arrayJson = (String) val;
                                        // A string value is parsed as JSON array text, so
                                        // "[\"x\",\"y\"]" becomes a two-element list. A string
                                        // that is not array text raises JSONException and aborts
                                        // the whole parse.
                                        transferItemMap.put(key, toList(new JSONArray(arrayJson)));
                                    } else {
                                        transferItemMap.put(key, toList(
                                                (JSONArray) val
                                        ));
                                    }
                                } else {
                                    transferItemMap.put(key, item.get(key));
                                }

                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A bad element stops the whole parse with IOException; the maps built so far
                    // are discarded.
                    throw new IOException("Unable to serialize data Inside:" + serializedString +
                            " Exception: " + e.getMessage());
                }
                retrievedItems.add(transferItemMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IOException("Unable to deserialize data:" + serializedString + " Exception: "
                    + e.getMessage());
        }

        return retrievedItems;
    }

    /**
     * The value is read as a string and parsed again, so it can be a nested object or a string
     * containing object JSON. A missing key, a null object or unparsable text gives an empty
     * JSONObject.
     */
    public static JSONObject getJsonObject(JSONObject jsonObject, String key) {
        if (jsonObject != null && jsonObject.has(key)) {
            try {
                return new JSONObject((jsonObject.getString(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    /**
     * Missing key, null object or a value org.json cannot read as a boolean all give false.
     */
    public static boolean getBoolean(JSONObject jsonObject, String key) {
        if (jsonObject != null && jsonObject.has(key)) {
            try {
                return jsonObject.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * -1f is the fallback, which a caller cannot tell apart from a stored -1.
     */
    public static float getFloat(JSONObject jsonObject, String key) {
        if (jsonObject != null && jsonObject.has(key)) {
            try {
                return (float) jsonObject.getDouble(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1f;
    }

    /**
     * Returns -1 when the key is absent or the value cannot be read as an int.
     */
    public static int getInt(JSONObject jsonObject, String key) {
        if (jsonObject != null && jsonObject.has(key)) {
            try {
                return jsonObject.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Gson writes the single map with native value types, unlike the string-only form of
     * serializeToJsonArray.
     */
    public static String toJson2(HashMap<String, Object> items) {
        Gson gson = new Gson();
        return gson.toJson(items);
    }

    /**
     * Returns the JSONArray stored under the key. When there is none, a new empty array is
     * returned, so callers can loop over the result without a null check.
     */
    public static JSONArray getJsonArray(JSONObject jsonObject, String key) {
        if (jsonObject != null && jsonObject.has(key)) {
            try {
                return jsonObject.getJSONArray(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONArray();
    }

    /**
     * -1 marks a missing or unreadable value; getLongOrDefault lets the caller choose that value
     * instead.
     */
    public static long getLong(JSONObject jsonObject, String key) {
        if (jsonObject != null && jsonObject.has(key)) {
            try {
                return jsonObject.getLong(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public static long getLongOrDefault(JSONObject jsonObject, String key, long defaultValue) {
        if (jsonObject != null && jsonObject.has(key)) {
            try {
                return jsonObject.getLong(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * Expects an array of objects, each with a "name" string and a "permission_granted" boolean.
     * The first element missing either field stops the loop, and the entries read up to then are
     * kept. A repeated name keeps its last value.
     */
    public static HashMap<String, Boolean> parsePermissionMap(String permissionArrayString) {
        HashMap<String, Boolean> permissionMap = new HashMap<>();
        try {
            JSONArray permissionArray = new JSONArray(permissionArrayString);
            for (int i = 0; i < permissionArray.length(); i++) {
                JSONObject permissionObject = permissionArray.getJSONObject(i);
                String permissionName = permissionObject.getString("name");
                boolean hasPermission = permissionObject.getBoolean(
                        "permission_granted");
                permissionMap.put(permissionName, hasPermission);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return permissionMap;
    }

    /**
     * On a missing index or a null element the result is "{}", the text of an empty object, not an
     * empty string.
     */
    public static String getStringAt(JSONArray jsonArray, int index) {
        try {
            return jsonArray.getString(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject().toString();
    }

    /**
     * Absent key or null object gives "", never null.
     */
    public static String getStringOrEmpty(JSONObject json, String key) {
        if (json != null && json.has(key)) {
            try {
                return json.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Unlike getStringOrEmpty, the caller chooses the fallback, which may be null.
     */
    public static String getStringOrDefault(JSONObject json, String key, String defaultValue) {
        if (json != null && json.has(key)) {
            try {
                return json.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * The category is stored under "cap", and isReceiver stays a JSON number while the other
     * fields are strings. If any put fails, "" is returned instead of a partial object.
     */
    public static String buildReportJson(String category, String cv, String tv, String status,
                                         String startTime, String endTime, int isReceiver,
                                         String reportLog) {
        JSONObject json = new JSONObject();
        try {
            json.put("cVal", cv);
            json.put("tVal", tv);
            json.put("status", status);
            json.put("startTime", startTime);
            json.put("endTime", endTime);
            json.put("isReceiver", isReceiver);
            json.put("cap", category);
            json.put("reportLog", reportLog);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return json.toString();
    }

    /**
     * A null object counts as not having the key.
     */
    public static boolean hasKey(JSONObject data, String key) {
        return data != null && data.has(key);
    }

    /**
     * Malformed text leaves the initial empty array in place, so the result is never null.
     */
    public static JSONArray parseJsonArray(String jsonString) {
        JSONArray arrayJson = new JSONArray();
        try {
            arrayJson = new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arrayJson;
    }

    /**
     * A null list gives "[]". Null elements inside the list are passed to JSONArray.put unchanged.
     */
    public static String listToJson(List<String> list) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; list != null && i < list.size(); i++) {
            jsonArray.put(list.get(i));
        }
        return jsonArray.toString();
    }

    /**
     * Same as listToJson but for an array; null gives "[]".
     */
    public static String arrayToJson(String[] string) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; string != null && i < string.length; i++) {
            jsonArray.put(string[i]);
        }
        return jsonArray.toString();
    }

    /**
     * Fills the app-wide cachedValues map with one entry per object, keyed by "name". Each entry
     * holds "name" and "est_time" plus either "count" or "size_in_byte". Returns true only when
     * the whole array parses.
     */
    public static boolean loadEstimations(String estListString) {
        if (estListString == null || TextUtils.isEmpty(estListString)) {
            return false;
        }
        Log.v("loadEstimationHashMap", "" + estListString);
        if (App.getInstance().cachedValues == null) {
            App.getInstance().cachedValues = new HashMap<>();
        }
        // The map is cleared before parsing, so malformed input leaves it empty or only partly
        // filled, and the method returns false.
        App.getInstance().cachedValues.clear();
        try {
            JSONArray estListArray = new JSONArray(estListString);
            for (int i = 0; i < estListArray.length(); i++) {
                JSONObject estObject = estListArray.getJSONObject(i);
                HashMap<String, Object> item = new HashMap<>(3);
                String estObjectName = estObject.getString("name");
                // Values are turned into strings by concatenation. For example, est_time 12 is
                // stored as "12".
                item.put("name", "" + estObject.get("name"));
                item.put("est_time", "" + estObject.get("est_time"));
                // When both fields are present only "count" is kept; "size_in_byte" is read only
                // when "count" is missing.
                if (estObject.has("count")) {
                    String estObjectCount = "" + estObject.get("count");
                    item.put("count", estObjectCount);
                } else if (estObject.has("size_in_byte")) {
                    String estObjectSize = "" + estObject.get("size_in_byte");
                    item.put("size_in_byte", estObjectSize);
                }
                // A repeated name replaces the earlier entry.
                App.getInstance().cachedValues.put(estObjectName, item);
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Parses the items, finds the first one whose name equals CategoryList.contactsType, and logs
     * how many entries its sent-array list holds. Parse failures are printed and nothing is
     * logged.
     */
    public static void logSentCount(String itemsJsonString, String logTag) {
        try {
            ArrayList<HashMap<String, Object>> listfromJSONArray = JsonHelper
                    .parseItems(itemsJsonString);
            HashMap<String, Object> contactsTransferItem = null;
            for (int i = 0; i < listfromJSONArray.size(); i++) {
                HashMap<String, Object> transferItem = listfromJSONArray.get(i);
                String itemName = (String) transferItem.get(FileKeys.KEY_NAME);
                if (itemName != null && itemName.equals(CategoryList.contactsType)) {
                    contactsTransferItem = transferItem;
                    break;
                }
            }
            if (contactsTransferItem != null) {
                ArrayList<String> kCArrSent =
                        (ArrayList<String>) contactsTransferItem.get(FileKeys.KEY_ARR_SENT);
                if (kCArrSent == null) {
                    kCArrSent = new ArrayList<String>();
                }
                Log.v(logTag, "kCArrSent size = " + kCArrSent.size());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
