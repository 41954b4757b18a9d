/*
 * Holds one call-log entry and converts it to and from JSON. The entry has its id, name and
 * numbers as text, the call's time and duration in milliseconds, and a numeric call type.
 * getUniqueStamp joins the id, time and duration into one string.
 */
package com.zenvira.smartio.models;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CallLogModel {

    private String id;
    private String name;
    private String cachedNumber;
    private String number;
    private long dateTimeMillis;
    private long durationMillis;
    private int callType;



    /**
     * Defaults are empty strings and zeros, so a new instance has no null fields.
     */
    public CallLogModel()
    {
        id="";
        name="";
        cachedNumber="";
        number="";
        dateTimeMillis=0;
        durationMillis=0;
        callType=0;
    }

    public CallLogModel(String id, String name, String cachedNumber, String number,
                        long dateTimeMillis, long durationMillis, int callType) {
        this.id=id;
        this.name=name;
        this.cachedNumber=cachedNumber;
        this.number=number;
        this.dateTimeMillis=dateTimeMillis;
        this.durationMillis=durationMillis;
        this.callType=callType;
    }

    public boolean setValuesWithJson(String jsonVal)
    {
        try {
            // The setters run in order, so a failure part way through leaves the earlier fields
            // replaced while the method returns false. For example, if only callType is missing,
            // every field except callType is overwritten.
            JSONObject jsonObject=new JSONObject(jsonVal);
            setId(String.valueOf(jsonObject.get("id")));
            setName(String.valueOf(jsonObject.get("name")));
            setCachedNumber(String.valueOf(jsonObject.get("cachedNumber")));
            setNumber(String.valueOf(jsonObject.get("number")));
            // getLong and getInt throw JSONException for values that cannot be read as numbers,
            // and that exception reaches the same catch and returns false.
            setDateTimeMillis(jsonObject.getLong("dateTimeMillis"));
            setDurationMillis(jsonObject.getLong("durationMillis"));
            setCallType(jsonObject.getInt("callType"));
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String jsonString()
    {
        HashMap<String, Object> jsonMap=new HashMap<String, Object>(5);
        jsonMap.put("id", id);
        jsonMap.put("name", name);
        jsonMap.put("cachedNumber", cachedNumber);
        jsonMap.put("number", number);
        // The times go in as long values and the type as an int, so they come out as JSON numbers
        // that setValuesWithJson reads back with getLong and getInt.
        jsonMap.put("dateTimeMillis", dateTimeMillis);
        jsonMap.put("durationMillis", durationMillis);
        jsonMap.put("callType", callType);

        JSONObject jsonObject=new JSONObject(jsonMap);
        return jsonObject.toString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCachedNumber() {
        return cachedNumber;
    }

    public String getNumber() {
        return number;
    }

    public long getDateTimeMillis() {
        return dateTimeMillis;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public int getCallType() {
        return callType;
    }

    public String getUniqueStamp()
    {
        // This is string concatenation, not addition: id "7" with time 1000 and duration 30 gives
        // "7100030".
        return id+dateTimeMillis+durationMillis;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCachedNumber(String cachedNumber) {
        this.cachedNumber = cachedNumber;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setDateTimeMillis(long dateTimeMillis) {
        this.dateTimeMillis = dateTimeMillis;
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }
}
