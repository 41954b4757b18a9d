/*
 * Pairs a name with an integer count, converts single values or lists to JSON text, and checks
 * whether a list has any positive count.
 */
package com.zenvira.smartio.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedContentType {
    public String name;
    public int count;

    public PurchasedContentType() {
        this.name = "";
        this.count = 0;
    }

    public PurchasedContentType(String name, int count) {
        this.name = name;
        this.count = count;
    }

    /**
     * Returns true for null, for an empty list and when no count exceeds 0; counts [0, -1] give
     * true, while [0, 2] give false.
     */
    public static boolean isCountZeroOfList(List<PurchasedContentType> list) {
        if (list != null)
            for (PurchasedContentType item : list) {
                if (item.count > 0)
                    return false;
            }

        return true;
    }

    public static String listToJsonString(ArrayList<PurchasedContentType> types) {
        JSONArray array = new JSONArray();

        for (int i = 0; i < types.size(); i++) {
            PurchasedContentType type = types.get(i);
            // Each element goes in as a JSON string holding the object text, not as a nested
            // object.
            array.put(type.jsonString());
        }

        return array.toString();
    }

    public String jsonString() {
        HashMap<String, Object> hsDetails = new HashMap<>(5);

        hsDetails.put("name", this.name);
        hsDetails.put("count", this.count);
        return new JSONObject(hsDetails).toString();

    }

    public boolean setValuesWithJson(String typeStr) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(typeStr);
            // Both keys are required; a missing count returns false after name was already
            // replaced.
            this.name = jsonObject.getString("name");
            this.count = jsonObject.getInt("count");
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
