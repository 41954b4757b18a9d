package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.zenvira.smartio.models.EventModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A received calendar event is written through the phone's calendar provider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalendarEventSyncTest {

    /** Calendar provider of the test phone: keeps inserted rows, ids counted per table. */
    public static class FakeCalendarProvider extends ContentProvider {
        final List<Uri> uris = new ArrayList<>();
        final List<ContentValues> rows = new ArrayList<>();
        boolean rejectEvents;

        @Override public boolean onCreate() { return true; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (rejectEvents && uri.getPath().endsWith("events")) throw new IllegalArgumentException("rejected");
            uris.add(uri);
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), 100 + rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++) {
                if (uris.get(i).getPath().endsWith("calendars") && args[0].equals(rows.get(i).getAsString(CalendarContract.Calendars.NAME))) {
                    cursor.addRow(new Object[]{101 + i, args[0]});
                }
            }
            return cursor;
        }

        ContentValues rowOf(String table) {
            for (int i = 0; i < rows.size(); i++) {
                if (uris.get(i).getPath().endsWith(table)) return rows.get(i);
            }
            throw new AssertionError("no row in " + table);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static final String EVENT = "{\"referenceId\":\"7\",\"name\":\"Standup\",\"location\":\"Room 1\",\"from\":\"1000\",\"to\":\"2000\","
            + "\"timezone\":\"UTC\",\"descriptionNotes\":\"daily\",\"calendarName\":\"Work\",\"duration\":\"PT1H\","
            + "\"arrGuestsAttendees\":[{\"AT_NAME\":\"Ann\",\"AT_EMAIL\":\"ann@example.org\"}],"
            + "\"arrReminders\":[{\"RM_MINUTES\":\"10\",\"RM_TYPE\":\"1\"}]}";

    @Test
    public void receivedEventIsWrittenWithItsCalendarAttendeeAndDuration() {
        FakeCalendarProvider provider = Robolectric.setupContentProvider(FakeCalendarProvider.class, CalendarContract.AUTHORITY);
        EventModel event = new EventModel();
        assertTrue(event.setValuesWithJson(EVENT));

        CalendarEventSync sync = new CalendarEventSync(new ContentResolverDatabase(RuntimeEnvironment.getApplication()), "SmartTransfer");
        List<String> ids = sync.formatEvents(false, Collections.singletonList(event));

        assertEquals(Collections.singletonList("7"), ids);
        ContentValues calendar = provider.rowOf("calendars");
        assertEquals("SmartTransfer (Work)", calendar.getAsString(CalendarContract.Calendars.NAME));
        ContentValues written = provider.rowOf("events");
        assertEquals("Standup", written.getAsString(CalendarContract.Events.TITLE));
        assertEquals(Long.valueOf(101), written.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals("PT1H", written.getAsString(CalendarContract.Events.DURATION));
        assertEquals(3600000L, event.getEventDuration().getMillis());
        // the attendee refers back to the event row inserted in the same batch
        ContentValues attendee = provider.rowOf("attendees");
        assertEquals(Long.valueOf(102), attendee.getAsLong(CalendarContract.Attendees.EVENT_ID));
        assertEquals("ann@example.org", attendee.getAsString(CalendarContract.Attendees.ATTENDEE_EMAIL));
    }

    /** A batch the provider rejects marks no event as written. */
    @Test
    public void aRejectedBatchReturnsNoIds() {
        FakeCalendarProvider provider = Robolectric.setupContentProvider(FakeCalendarProvider.class, CalendarContract.AUTHORITY);
        provider.rejectEvents = true;
        EventModel event = new EventModel();
        assertTrue(event.setValuesWithJson(EVENT));
        CalendarEventSync sync = new CalendarEventSync(new ContentResolverDatabase(RuntimeEnvironment.getApplication()), "SmartTransfer");
        assertTrue(sync.formatEvents(false, Collections.singletonList(event)).isEmpty());
    }
}
