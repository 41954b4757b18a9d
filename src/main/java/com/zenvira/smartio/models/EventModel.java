/*
 * Holds one calendar event and converts it to and from a flat JSON object string. jsonString
 * writes the text fields, from and to as millisecond counts in strings, the attendee and reminder
 * maps as arrays of objects, the recurrence rule and the duration text. setValuesWithJson reads
 * the same keys back, fills defaults for the optional ones and builds a fresh list, rule and
 * duration each time. The setters and the parse change fields in place, so a parse that fails
 * partway leaves the instance partly updated.
 */
package com.zenvira.smartio.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventModel {
    /**
     * Text fields start as "", so unless a setter passes null, each key appears in jsonString
     * output.
     */
    private String referenceId = "";


    private String name = "";
    private String location = "";
    /**
     * Serialized as the millisecond count from getTime: a Date of 90000 ms becomes the string
     * "90000" and parses back to an equal Date.
     */
    private Date from = null;
    private Date to = null;
    /**
     * Neither jsonString nor setValuesWithJson touches allDay or isLocal, so both are absent from
     * the JSON and keep their current values across a parse.
     */
    private int allDay;
    private String timezone = "";
    private String descriptionNotes = "";
    private String url = "";
    private String calendarName = "";
    private String calendarDisplayName = "";
    private String calendarColor = "";

    private int isLocal;

    /**
     * Each reminder maps kReminderMiuntes and kReminderType to strings; parsing keeps only those
     * two keys per entry.
     */
    private ArrayList<HashMap<String, String>> arrReminders = new ArrayList<HashMap<String, String>>();
    private RecurrenceRule recurrenceRule;
    /**
     * jsonString writes every key an attendee map holds, but parsing requires kAttendeeName and
     * kAttendeeEmail and keeps just those two.
     */
    private ArrayList<HashMap<String, String>> arrGuestsAttendees = new ArrayList<HashMap<String, String>>();
    private EventDuration eventDuration;
    /**
     * These values are both the map keys and the JSON keys of each array element, so changing one
     * stops JSON written earlier from being read.
     */
    static public final String kAttendeeName = "AT_NAME";
    static public final String kAttendeeEmail = "AT_EMAIL";
    static public final String kReminderMiuntes = "RM_MINUTES";
    static public final String kReminderType = "RM_TYPE";

    public int getAllDay() {
        return allDay;
    }

    /**
     * Returns the list itself, not a copy, so entries a caller adds change what jsonString emits.
     */
    public ArrayList<HashMap<String, String>> getArrGuestsAttendees() {
        return arrGuestsAttendees;
    }

    public ArrayList<HashMap<String, String>> getArrReminders() {
        return arrReminders;
    }

    public String getCalendarColor() {
        return calendarColor;
    }

    public String getCalendarDisplayName() {
        return calendarDisplayName;
    }

    public String getCalendarName() {
        return calendarName;
    }

    public String getDescriptionNotes() {
        return descriptionNotes;
    }

    public EventDuration getEventDuration() {
        return eventDuration;
    }

    public Date getFrom() {
        return from;
    }

    public int getLocal() {
        return isLocal;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public RecurrenceRule getRecurrenceRule() {
        return recurrenceRule;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getTimezone() {
        return timezone;
    }

    public Date getTo() {
        return to;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Requires from, to, eventDuration and recurrenceRule to be non-null, or this throws
     * NullPointerException. A parsed instance always has recurrenceRule and eventDuration set.
     */
    public String jsonString() {
        JSONObject obj;
        HashMap<String, Object> hsDetails = new HashMap<>();

        JSONArray jsonArray = new JSONArray();

        // new JSONObject(hs) copies each map's entries, so attendees and reminders nest as objects
        // in their arrays rather than as encoded strings.
        for (int i = 0; i < arrGuestsAttendees.size(); i++) {
            HashMap<String, String> hs = arrGuestsAttendees.get(i);
            JSONObject jsonObject = new JSONObject(hs);
            jsonArray.put(jsonObject);
        }

        JSONArray jsonArrayReminders = new JSONArray();

        for (int i = 0; i < arrReminders.size(); i++) {
            HashMap<String, String> hs = arrReminders.get(i);
            JSONObject jsonObject = new JSONObject(hs);
            jsonArrayReminders.put(jsonObject);
        }

        hsDetails.put("referenceId", referenceId);
        hsDetails.put("name", name);
        hsDetails.put("location", location);
        // Written as decimal strings, not numbers; setValuesWithJson accepts either because it
        // passes the value through String.valueOf before Long.parseLong.
        hsDetails.put("from", "" + from.getTime());
        hsDetails.put("to", "" + to.getTime());
        hsDetails.put("timezone", timezone);
        hsDetails.put("descriptionNotes", descriptionNotes);
        hsDetails.put("url", url);
        hsDetails.put("calendarName", calendarName);
        hsDetails.put("calendarDisplayName", calendarDisplayName);
        hsDetails.put("calendarColor", calendarColor);
        // setValuesWithJson hands this text back to EventDuration.parse.
        hsDetails.put("duration", eventDuration.durationString);

        hsDetails.put("arrGuestsAttendees", jsonArray);
        hsDetails.put("arrReminders", jsonArrayReminders);

        // setValuesWithJson reads this key with getJSONObject, so the value must serialize as a
        // JSON object.
        hsDetails.put("recurrenceRule", recurrenceRule.jsonObject());

        obj = new JSONObject(hsDetails);

        return obj.toString();
    }

    public void setAllDay(int allDay) {
        this.allDay = allDay;
    }

    /**
     * Stores the caller's list itself; setValuesWithJson later swaps in a new list rather than
     * clearing this one.
     */
    public void setArrGuestsAttendees(ArrayList<HashMap<String, String>> arrGuestsAttendees) {
        this.arrGuestsAttendees = arrGuestsAttendees;
    }

    public void setArrReminders(ArrayList<HashMap<String, String>> arrReminders) {
        this.arrReminders = arrReminders;
    }

    public void setCalendarColor(String calendarColor) {
        this.calendarColor = calendarColor;
    }

    public void setCalendarDisplayName(String calendarDisplayName) {
        this.calendarDisplayName = calendarDisplayName;
    }

    public void setCalendarName(String calendarName) {
        this.calendarName = calendarName;
    }

    public void setDescriptionNotes(String descriptionNotes) {
        this.descriptionNotes = descriptionNotes;
    }

    public void setEventDuration(EventDuration eventDuration) {
        this.eventDuration = eventDuration;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public void setLocal(int isLocal) {
        this.isLocal = isLocal;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRecurrenceRule(RecurrenceRule recurrenceRule) {
        this.recurrenceRule = recurrenceRule;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns false on any JSONException, such as malformed text or a missing required key, with
     * fields assigned before the failure already overwritten. A from or to that is not an integer
     * throws NumberFormatException out of the method instead.
     */
    public boolean setValuesWithJson(String jsonString) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);

            // get throws JSONException for an absent key, so referenceId through descriptionNotes
            // are required; String.valueOf turns numbers into their text.
            setReferenceId(String.valueOf(jsonObject.get("referenceId")));

            setName(String.valueOf(jsonObject.get("name")));
            setLocation(String.valueOf(jsonObject.get("location")));
            setFrom(new Date(Long.parseLong(
                    String.valueOf(jsonObject.get("from")))));
            setTo(new Date(Long.parseLong(
                    String.valueOf(jsonObject.get("to")))));

            setTimezone(String.valueOf(jsonObject.get("timezone")));
            setDescriptionNotes(String.valueOf(jsonObject.get("descriptionNotes")));

            // Optional keys: url and calendarColor default to "", and both calendar names default
            // to "SmartIO".
            setUrl(String.valueOf(jsonObject.has("url") ? jsonObject.get("url")
                    : ""));
            setCalendarName(
                    jsonObject.has("calendarName") ? String.valueOf(jsonObject
                            .get("calendarName")) : "SmartIO");

            setCalendarDisplayName(
                    jsonObject.has("calendarDisplayName") ? String.valueOf(jsonObject
                            .get("calendarDisplayName")) : "SmartIO");

            setCalendarColor(
                    jsonObject.has("calendarColor") ? String.valueOf(jsonObject
                            .get("calendarColor")) : "");

            // A new list is built even when the key is absent, so each successful parse replaces
            // the old attendees, leaving an empty list if none are given.
            ArrayList<HashMap<String, String>> arrGuestsAttendees = new ArrayList<HashMap<String, String>>();

            if (jsonObject.has("arrGuestsAttendees")) {
                // Re-parsing the String.valueOf form accepts either a nested array or a string
                // that holds array text.
                JSONArray jsonArrayAttendeesList = new JSONArray(
                        String.valueOf(jsonObject
                                .get("arrGuestsAttendees")));

                for (int i = 0; i < jsonArrayAttendeesList.length(); i++) {
                    JSONObject jsonObjectAttendeesDetails = jsonArrayAttendeesList
                            .getJSONObject(i);
                    HashMap<String, String> details = new HashMap<>();
                    // getString throws if either key is missing from an entry, which aborts the
                    // whole parse with false.
                    details.put(kAttendeeName,
                            jsonObjectAttendeesDetails.getString(kAttendeeName));
                    details.put(kAttendeeEmail,
                            jsonObjectAttendeesDetails.getString(kAttendeeEmail));
                    arrGuestsAttendees.add(details);
                }
            }
            setArrGuestsAttendees(arrGuestsAttendees);

            ArrayList<HashMap<String, String>> arrReminders = new ArrayList<HashMap<String, String>>();
            if (jsonObject.has("arrReminders")) {
                JSONArray jsonArrayRemindersList = new JSONArray(
                        String.valueOf(jsonObject.get("arrReminders")));

                for (int i = 0; i < jsonArrayRemindersList.length(); i++) {
                    JSONObject jsonObjectAttendeesDetails = jsonArrayRemindersList
                            .getJSONObject(i);
                    HashMap<String, String> details = new HashMap<>();
                    details.put(kReminderMiuntes, jsonObjectAttendeesDetails
                            .getString(kReminderMiuntes));
                    details.put(kReminderType,
                            jsonObjectAttendeesDetails.getString(kReminderType));
                    arrReminders.add(details);
                }
            }
            setArrReminders(arrReminders);

            RecurrenceRule recurrenceRule = new RecurrenceRule();

            // Filled only when the key is present; otherwise the freshly constructed rule is
            // stored as is.
            if (jsonObject.has("recurrenceRule")) {
                recurrenceRule
                        .setValuesWithJsonObject(jsonObject
                                .getJSONObject("recurrenceRule"));
            }
            setRecurrenceRule(recurrenceRule);

            EventDuration duration = new EventDuration();
            try {
                // optString yields "" for a missing key. A parse failure is only logged and the
                // same EventDuration object is still stored, so a bad duration never makes the
                // method return false.
                duration.parse(jsonObject.optString("duration"));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            setEventDuration(duration);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
