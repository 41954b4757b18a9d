/*
 * Reads events from the Android calendar provider through the app's ContentResolver.
 * fillEventModel copies one event row from a cursor the caller has already positioned into an
 * EventModel, then runs two more queries for that event's reminders and attendees. countEvents and
 * loadEventCount go through the calendars, query each one's events separately and add up the row
 * counts, stopping early at an optional limit. A failed query is printed and swallowed, so callers
 * get partial or zero results instead of exceptions.
 */
package app.sync;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.util.Log;

import com.zenvira.smartio.App;
import com.zenvira.smartio.models.EventDuration;
import com.zenvira.smartio.models.EventModel;
import com.zenvira.smartio.models.RecurrenceRule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CalendarHelper {

    /**
     * Static, so it is shared by every CalendarHelper; in the shown code it is only emptied,
     * through clearIdCache.
     */
    public static HashMap<String, Long> idCache = new HashMap<String, Long>();
    /**
     * Emptied at the start of each loadEventCount call on this instance.
     */
    public ArrayList<EventModel> events = new ArrayList<EventModel>();

    public static void clearIdCache() {
        idCache.clear();
    }

    /**
     * The cursor must sit on an event row that includes every Events column read below. The model
     * is filled in place and returned. When its event id is in ignoredUniqueResult, only the id,
     * title and location are set. A null ignoredUniqueResult skips nothing.
     */
    public static EventModel fillEventModel(Cursor cur, EventModel model, ArrayList<String> ignoredUniqueResult) {

        ContentResolver cr = App.getInstance().getContentResolver();

        long eventId = cur.getLong(cur.getColumnIndex(Events._ID));
        model.setReferenceId(String.valueOf(eventId));

        String title = cur.getString(cur.getColumnIndex(Events.TITLE));
        model.setName(title);

        String loc = cur.getString(cur.getColumnIndex(Events.EVENT_LOCATION));
        model.setLocation(loc);

        // The early return skips duration parsing and both extra provider queries for ignored
        // events.
        if (ignoredUniqueResult != null && ignoredUniqueResult.contains(model.getReferenceId())) {
            return model;
        }

        // A non-empty DURATION string is parsed into an EventDuration. If parsing throws, the
        // error is printed and the model's duration is not set, so it keeps whatever it held. A
        // null or empty string gets a fresh EventDuration.
        String duration = cur.getString(cur.getColumnIndex(Events.DURATION));
        if (duration != null && duration.length() > 0){
            try {
                EventDuration ed = new EventDuration();
                ed.parse(duration);
                model.setEventDuration(ed);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            model.setEventDuration(new EventDuration());
        }

        long dtstart = cur.getLong(cur.getColumnIndex(Events.DTSTART));
        model.setFrom(new Date(dtstart));

        long dtend = cur.getLong(cur.getColumnIndex(Events.DTEND));
        // A zero DTEND is rebuilt as start plus duration: dtstart 1000 with a 3600000 ms duration
        // gives dtend 3601000.
        if (dtend == 0) {
            dtend = dtstart + model.getEventDuration().getMillis();
        }
        model.setTo(new Date(dtend));

        String tz = cur.getString(cur.getColumnIndex(Events.EVENT_TIMEZONE));
        model.setTimezone(tz);

        String desNoted = cur.getString(cur.getColumnIndex(Events.DESCRIPTION));
        model.setDescriptionNotes(desNoted);

        int isAllDay = cur.getInt(cur.getColumnIndex(Events.ALL_DAY));
        model.setAllDay(isAllDay);

        String rrule = cur.getString(cur.getColumnIndex(Events.RRULE));
        model.setRecurrenceRule(new RecurrenceRule(rrule));

        //get reminders
        ArrayList<HashMap<String, String>> rm = new ArrayList<HashMap<String, String>>();
        Cursor reminder = null;
        try {
            // Each reminder becomes a map of RM_MINUTES and RM_TYPE, the provider's integers
            // turned into strings. A failed query leaves the list empty or partly filled, and the
            // model still receives it. The finally block closes the cursor on every path.
            reminder = cr.query(Reminders.CONTENT_URI, new String[]{"event_id", Reminders.MINUTES, Reminders.METHOD},
                    Reminders.EVENT_ID + " = ?", new String[]{eventId + ""}, null);

            while (reminder.moveToNext()) {
                HashMap<String, String> reklem = new HashMap<String, String>();
                reklem.put("RM_MINUTES", String.valueOf(reminder.getInt(reminder.getColumnIndex(Reminders.MINUTES))));
                reklem.put("RM_TYPE", String.valueOf(reminder.getInt(reminder.getColumnIndex(Reminders.METHOD))));

                rm.add(reklem);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reminder != null && !reminder.isClosed())
                reminder.close();
        }
        model.setArrReminders(rm);

        //get attendees
        ArrayList<HashMap<String, String>> gs = new ArrayList<HashMap<String, String>>();
        Cursor attendee = null;
        try {
            // Attendees are read the same way, one map per attendee with AT_NAME and AT_EMAIL.
            // Either value is null when the column is null.
            attendee = cr.query(CalendarContract.Attendees.CONTENT_URI, new String[]{CalendarContract.Attendees.EVENT_ID, CalendarContract.Attendees.ATTENDEE_NAME, CalendarContract.Attendees.ATTENDEE_EMAIL},
                    CalendarContract.Attendees.EVENT_ID + " = ?", new String[]{eventId + ""}, null);

            while (attendee.moveToNext()) {
                HashMap<String, String> gitem = new HashMap<String, String>();
                gitem.put("AT_NAME", attendee.getString(attendee.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME)));
                gitem.put("AT_EMAIL", attendee.getString(attendee.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL)));
                gs.add(gitem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (attendee != null && !attendee.isClosed())
                attendee.close();
        }
        model.setArrGuestsAttendees(gs);

        return model;
    }

    /**
     * Runs one events query per calendar id and adds up the counts. A limit above 0 caps the
     * result. With calendars holding 5, 8 and 4 events and a limit of 10, the total reaches 13
     * after the second calendar, so 10 is returned and the third is never queried. A limit of 0 or
     * less counts everything.
     */
    public static long countEvents(int limit) {
        Log.v("timeCountDown", "start getTotalCalendar");
        ContentResolver cr = App.getContext().getContentResolver();
        Log.v("timeCountDown", "start counting");
        Cursor data = null;
        int total = 0;
        try {
            data = cr.query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
            while (data.moveToNext()) {
                long accId = data.getLong(data.getColumnIndex(BaseColumns._ID));
                Cursor cur = null;
                int rowCount = 0;
                try {
                    cur = cr.query(CalendarContract.Events.CONTENT_URI, null, CalendarContract.Events.CALENDAR_ID + " = ?", new String[]{accId + ""}, null);
                    // If the events query fails, rowCount stays 0 and that calendar adds nothing
                    // to the total.
                    rowCount = cur.getCount();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cur != null && !cur.isClosed())
                        cur.close();
                }

                if (rowCount > 0)
                    total += rowCount;
                // once the limit is reached, stop and report the limit itself
                if (limit > 0 && total >= limit) {
                    total = limit;
                    break;
                }
            }
            Log.v("timeCountDown", "end counting");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (data != null && !data.isClosed()) {
                data.close();
            }
        }
        Log.v("timeCountDown", "end getTotalCalendar");
        return total;
    }

    /**
     * True when the running device reports SDK level 14 or higher.
     */
    public static boolean isIcsOrNewer() {
        return Build.VERSION.SDK_INT >= 14;
    }

    /**
     * Counts and caps exactly like countEvents, but returns an int and first empties this
     * instance's events list.
     */
    public int loadEventCount(int limit, boolean getEventsAfterLimit) {
        events.clear();

        ContentResolver cr = App.getContext().getContentResolver();
        Cursor data = null;

        int total = 0;
        try {
            data = cr.query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);

            while (data.moveToNext()) {
                long accId = data.getLong(data.getColumnIndex(BaseColumns._ID));
                Cursor cur = null;
                int rowCount = 0;

                try {
                    cur = cr.query(CalendarContract.Events.CONTENT_URI, null, CalendarContract.Events.CALENDAR_ID + " = ?", new String[]{accId + ""}, null);
                    rowCount = cur.getCount();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cur != null && !cur.isClosed())
                        cur.close();
                }

                if (rowCount > 0)
                    total += rowCount;

                // once the limit is reached, stop and report the limit itself
                if (limit > 0 && total >= limit) {
                    total = limit;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (data != null && !data.isClosed()) {
                data.close();
            }
        }

        return total;
    }
}
