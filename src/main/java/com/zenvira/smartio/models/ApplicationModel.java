/*
 * Holds an application's display name and package name and converts both to and from JSON. The
 * no-argument constructor starts both fields as empty strings rather than null.
 */
package com.zenvira.smartio.models;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationModel {

    private String appName;
    private String pkgName;


    public ApplicationModel() {
        this.appName="";
        this.pkgName="";
    }

    public ApplicationModel(String appName, String pkgName) {
        this.appName=appName;
        this.pkgName=pkgName;
    }

    /**
     * Returns false, after printing the stack trace, on malformed text or a missing key. If only
     * pkgName is missing, appName has already been overwritten.
     */
    public boolean setValuesWithJson(String jsonVal)
    {
        try {
            JSONObject jsonObject=new JSONObject(jsonVal);
            setAppName(String.valueOf(jsonObject.get("appName")));
            setPkgName(String.valueOf(jsonObject.get("pkgName")));
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String jsonString()
    {
        HashMap<String, Object> jsonMap=new HashMap<String, Object>(5);
        jsonMap.put("appName", appName);
        jsonMap.put("pkgName", pkgName);

        // The keys match the ones setValuesWithJson reads, so this output can be parsed back into
        // the class.
        JSONObject jsonObject=new JSONObject(jsonMap);
        return jsonObject.toString();
    }

    public String getAppName() {
        return appName;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }
}
