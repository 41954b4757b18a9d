/*
 * Holds a recurrence rule as fourteen string parts and converts it between three forms: a
 * JSONObject, a JSON object read back into the fields, and semicolon-separated NAME=value text.
 * The string constructor parses that text by reflection, setting whichever field has the same name
 * as each part. toString writes the non-empty fields back in a fixed order, so its output parses
 * back to the same field values as long as no value contains ';' or '='. Every field starts as an
 * empty string, which toString treats as absent.
 */
package com.zenvira.smartio.models;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.sync.Logger;

public class RecurrenceRule {
    /**
     * Each field holds the raw text of one rule part. The string constructor looks fields up by
     * name, so renaming one stops that token from parsing. The JSON keys in jsonObject and
     * setValuesWithJsonObject are separate literals and must be changed along with it.
     */
    public	String	FREQ		="";
    public	String	UNTIL		="";
    public	String	COUNT		="";
    public	String	INTERVAL	="";
    public	String	BYSECOND	="";
    public	String	BYMINUTE	="";
    public	String	BYHOUR		="";
    public	String	BYDAY		="";
    public	String	BYMONTHDAY	="";
    public	String	BYYEARDAY	="";
    public	String	BYWEEKNO	="";
    public	String	BYMONTH		="";
    public	String	BYSETPOS	="";
    public	String	WKST		="";

    public RecurrenceRule() {
    }
    /**
     * Always writes all fourteen keys, including those holding an empty string, so the JSON
     * carries every part even when toString would leave it out.
     */
    public JSONObject jsonObject()
    {
        Map<String, Object> jsonMap;

        jsonMap				=new HashMap<String,Object>();
        jsonMap.put("FREQ",			FREQ		);
        jsonMap.put("UNTIL",		UNTIL		);
        jsonMap.put("COUNT",		COUNT		);
        jsonMap.put("INTERVAL",		INTERVAL	);
        jsonMap.put("BYSECOND",		BYSECOND	);
        jsonMap.put("BYMINUTE",		BYMINUTE	);
        jsonMap.put("BYHOUR",		BYHOUR		);
        jsonMap.put("BYDAY",		BYDAY		);
        jsonMap.put("BYMONTHDAY",	BYMONTHDAY	);
        jsonMap.put("BYYEARDAY",	BYYEARDAY	);
        jsonMap.put("BYWEEKNO",		BYWEEKNO	);
        jsonMap.put("BYMONTH",		BYMONTH		);
        jsonMap.put("BYSETPOS",		BYSETPOS	);
        jsonMap.put("WKST",			WKST		);

        return new JSONObject(jsonMap);
    }
    /**
     * A missing key resets its field to an empty string rather than keeping the old value.
     * Non-string values are turned into text, so a COUNT of 5 becomes "5". Returns false if the
     * JSON library throws, and any fields assigned before that point keep their new values.
     */
    public boolean setValuesWithJsonObject(JSONObject jsonObject){
        try {
            FREQ = jsonObject.has("FREQ") ? String.valueOf(jsonObject.get("FREQ")) : "";
            UNTIL = jsonObject.has("UNTIL") ? String.valueOf(jsonObject.get("UNTIL")) : "";
            COUNT = jsonObject.has("COUNT") ? String.valueOf(jsonObject.get("COUNT")) : "";
            INTERVAL = jsonObject.has("INTERVAL") ? String.valueOf(jsonObject.get("INTERVAL")) : "";
            BYSECOND = jsonObject.has("BYSECOND") ? String.valueOf(jsonObject.get("BYSECOND")) : "";
            BYMINUTE = jsonObject.has("BYMINUTE") ? String.valueOf(jsonObject.get("BYMINUTE")) : "";
            BYHOUR = jsonObject.has("BYHOUR") ? String.valueOf(jsonObject.get("BYHOUR")) : "";
            BYDAY = jsonObject.has("BYDAY") ? String.valueOf(jsonObject.get("BYDAY")) : "";
            BYMONTHDAY = jsonObject.has("BYMONTHDAY") ? String.valueOf(jsonObject.get("BYMONTHDAY")) : "";
            BYYEARDAY = jsonObject.has("BYYEARDAY") ? String.valueOf(jsonObject.get("BYYEARDAY")) : "";
            BYWEEKNO = jsonObject.has("BYWEEKNO") ? String.valueOf(jsonObject.get("BYWEEKNO")) : "";
            BYMONTH = jsonObject.has("BYMONTH") ? String.valueOf(jsonObject.get("BYMONTH")) : "";
            BYSETPOS = jsonObject.has("BYSETPOS") ? String.valueOf(jsonObject.get("BYSETPOS")) : "";
            WKST = jsonObject.has("WKST") ? String.valueOf(jsonObject.get("WKST")) : "";
        }catch (JSONException ex){
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Appends NAME=value; for each non-null, non-empty field in declaration order and leaves a
     * trailing semicolon. FREQ "DAILY" with COUNT "5" gives "FREQ=DAILY;COUNT=5;", and all-empty
     * fields give an empty string.
     */
    @Override
    public String toString() {
        StringBuilder result;
        result	=new StringBuilder();

        if(FREQ!=null && FREQ.length()>0)
        {
            result.append("FREQ="+FREQ);
            result.append(";");
        }
        if(UNTIL!=null && UNTIL.length()>0)
        {
            result.append("UNTIL="+UNTIL);
            result.append(";");
        }
        if(COUNT!=null && COUNT.length()>0)
        {
            result.append("COUNT="+COUNT);
            result.append(";");
        }
        if(INTERVAL!=null && INTERVAL.length()>0)
        {
            result.append("INTERVAL="+INTERVAL);
            result.append(";");
        }
        if(BYSECOND!=null && BYSECOND.length()>0)
        {
            result.append("BYSECOND="+BYSECOND);
            result.append(";");
        }
        if(BYMINUTE!=null && BYMINUTE.length()>0)
        {
            result.append("BYMINUTE="+BYMINUTE);
            result.append(";");
        }
        if(BYHOUR!=null && BYHOUR.length()>0)
        {
            result.append("BYHOUR="+BYHOUR);
            result.append(";");
        }
        if(BYDAY!=null && BYDAY.length()>0)
        {
            result.append("BYDAY="+BYDAY);
            result.append(";");
        }
        if(BYMONTHDAY!=null && BYMONTHDAY.length()>0)
        {
            result.append("BYMONTHDAY="+BYMONTHDAY);
            result.append(";");
        }
        if(BYYEARDAY!=null && BYYEARDAY.length()>0)
        {
            result.append("BYYEARDAY="+BYYEARDAY);
            result.append(";");
        }
        if(BYWEEKNO!=null && BYWEEKNO.length()>0)
        {
            result.append("BYWEEKNO="+BYWEEKNO);
            result.append(";");
        }
        if(BYMONTH!=null && BYMONTH.length()>0)
        {
            result.append("BYMONTH="+BYMONTH);
            result.append(";");
        }
        if(BYSETPOS!=null && BYSETPOS.length()>0)
        {
            result.append("BYSETPOS="+BYSETPOS);
            result.append(";");
        }
        if(WKST!=null && WKST.length()>0)
        {
            result.append("WKST="+WKST);
            result.append(";");
        }

        return result.toString();
    }

    /**
     * Null or empty text returns at once and leaves every field at its empty default.
     */
    public RecurrenceRule(String recurrenceRule) {
        if(null==recurrenceRule || recurrenceRule.length()==0){
            return;
        }
        // split drops trailing empty strings, so the semicolon that toString leaves at the end
        // adds no extra part.
        String[] rules			=recurrenceRule.split(";");
        String tokenWithValue	=null;
        String[] tokenValueWrapper;
        Field field;

        for(int i=0;rules!=null && i<rules.length;i++)
        {
            tokenWithValue	=rules[i];
            tokenValueWrapper=tokenWithValue.split("=");
            // A part without exactly one '=' is logged and skipped. "UNTIL=" splits to one element
            // and "A=B=C" to three, and an empty part between two semicolons also lands here.
            if(tokenValueWrapper==null || tokenValueWrapper.length!=2){
                Logger.logDebug("Invalid Token ? :@ "+tokenWithValue);
                continue;
            }
            String token=tokenValueWrapper[0];
            String value=tokenValueWrapper[1];
            // Matching is exact and case-sensitive, so "freq" or " FREQ" raises
            // NoSuchFieldException; that is logged and the loop moves on to the next part, leaving
            // the field at its previous value.
            try {
                // each token names one of the public rule fields
                field=getClass().getDeclaredField(token);
                field.set(this, value);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                Logger.logDebug("NoSuchFieldException: "+e.getMessage());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                Logger.logDebug("IllegalAccessException: "+e.getMessage());
            }
        }
    }
}
