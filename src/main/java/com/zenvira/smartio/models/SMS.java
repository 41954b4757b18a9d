/*
 * Plain holder for one text message's six string fields, with conversion to a JSON string and
 * back. jsonString and setValuesWithJson use the same six keys, so the output of one can be fed to
 * the other.
 */
package com.zenvira.smartio.models;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SMS {
    public String _id;
    public String address;
    public String body;
    public String read;
    public String date;
    public String type;

    public SMS(String _id, String address, String body, String read, String date, String type) {
        this._id = _id;
        this.address = address;
        this.body = body;
        this.read = read;
        this.date = date;
        this.type = type;
    }

    /**
     * This will create jsonString from its member variables
     *
     * @return String
     */

    public String jsonString() {

        // Null fields are written as empty strings, so the output always has all six keys and
        // reads back without a missing-key failure.
        Map<String, Object> jsonMap = new HashMap<String, Object>(5);
        jsonMap.put("_id", (_id != null) ? _id : "");
        jsonMap.put("address", (address != null) ? address : "");
        jsonMap.put("body", (body != null) ? body : "");
        jsonMap.put("read", (read != null) ? read : "");
        jsonMap.put("date", (date != null) ? date : "");
        jsonMap.put("type", (type != null) ? type : "");

        return new JSONObject(jsonMap).toString();
    }

    /**
     * This method will set the SMS properties from an SMS json String
     *
     * @param jsonString
     * @return boolean value either true or false on success and failure respectively
     */

    public boolean setValuesWithJson(String jsonString) {
        // Unlike jsonString, this method needs every key to be present. Invalid JSON or any
        // missing key makes the JSON library throw, and the method returns false. Fields set
        // before the failure keep their new values.
        try {
            JSONObject jsonObj = new JSONObject(jsonString);

            this._id = String.valueOf(jsonObj.get("_id"));
            this.address = String.valueOf(jsonObj.get("address"));
            this.body = String.valueOf(jsonObj.get("body"));
            this.read = String.valueOf(jsonObj.get("read"));
            this.date = String.valueOf(jsonObj.get("date"));
            this.type = String.valueOf(jsonObj.get("type"));
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public SMS() {
    }
}
