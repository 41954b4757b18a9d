/*
 * Turns event models into calendar provider rows. Each model's calendar name is normalized and
 * resolved to a calendar id through a per-instance cache backed by a provider query, and a local
 * calendar is inserted at once when none exists. Each event, with its attendees and reminders, is
 * appended as insert operations to one shared list, which is applied as a single batch at the end.
 * Attendee and reminder inserts find their event by a back reference to its index in that list, so
 * the order of operations matters.
 */
package app.sync

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.provider.CalendarContract
import com.zenvira.smartio.models.EventModel
import javax.inject.Inject

class CalendarEventSync @Inject constructor(
    private val database: ContentBatchOps,
    private val defaultCalendarName: String
) : EventFormatter {

    /**
     * Maps a built calendar name to its provider id; a cached -1 means no calendar was found, and
     * formatEvents overwrites it after inserting one.
     */
    private val calendarIds: MutableMap<String, Long> = mutableMapOf()

    /**
     * Returns the _ID of the first calendar whose NAME equals the argument, or -1 when nothing
     * matches or the query throws, because every error is swallowed.
     */
    private fun queryCalendarId(accountName: String): Long {
        var id = -1L
        try {
            val uri = CalendarContract.Calendars.CONTENT_URI
            val projection = arrayOf(
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.NAME
            )
            val selection = "${CalendarContract.Calendars.NAME} = ? "
            val selectionArgs = arrayOf(accountName)
            database.query(uri, projection, selection, selectionArgs) {
                if (it.moveToNext()) id = it.getLong(it.getColumnIndex(CalendarContract.Calendars._ID))
            }
        } catch (ignored: Throwable) {
        }
        return id
    }

    /**
     * Queries at most once per name for the life of this instance, names that were not found
     * included.
     */
    private fun getCalendarId(accountName: String): Long {
        if (!calendarIds.containsKey(accountName)) {
            val id = queryCalendarId(accountName)
            calendarIds[accountName] = id
            return id
        }
        return calendarIds[accountName]!!
    }

    /**
     * With default "Work": "Work (Home)" already has the prefix, so the text between the first "("
     * and the last ")" is wrapped again as "Work (Home)"; a plain "Home" also becomes "Work
     * (Home)".
     */
    private fun buildCalendarName(calendarName: String): String {
        return if (calendarName.startsWith("$defaultCalendarName (")) {
            val start = calendarName.indexOf("(") + 1
            val to = calendarName.lastIndexOf(")")
            val toCalculate = calendarName.substring(start, to)
            "$defaultCalendarName ($toCalculate)"
        } else {
            "$defaultCalendarName ($calendarName)"
        }
    }

    override fun formatEvents(isBulkInsertion: Boolean, data: List<EventModel>): List<String> {

        // Bulk insertion is rejected before any provider work is done.
        if (isBulkInsertion) {
            throw RuntimeException("Calendar Bulk insertion is not implemented!")
        }

        val operations = arrayListOf<ContentProviderOperation>()

        // Reference IDs are returned only when the batch is applied; a failure is printed and
        // returns none.
        val referenceIds = mutableListOf<String>()

        data.forEach { model ->
            referenceIds.add(model.referenceId)
            val calendarName = buildCalendarName(model.calendarName)
            var calendarId = getCalendarId(calendarName)
            // The calendar is created with insertRow outside the batch, so it stays even if the
            // event batch later fails.
            if (calendarId == -1L) {
                val _calendarName: String
                var _calendarColor = 0xea8561
                // Local models supply their own display name and color, and a color that does not
                // parse keeps the default above; other models use the built name as the display
                // name.
                if (model.local == 1) {
                    _calendarName = model.calendarDisplayName
                    try {
                        _calendarColor = model.calendarColor.toInt()
                    } catch (error: Exception) {
                        error.printStackTrace()
                    }
                } else {
                    _calendarName = calendarName
                }
                val values = ContentValues().apply {
                    put(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL")
                    put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, 700)
                    put(CalendarContract.Calendars.VISIBLE, 1)
                    put(CalendarContract.Calendars.SYNC_EVENTS, 1)
                    put(CalendarContract.Calendars.OWNER_ACCOUNT, calendarName)
                    put(CalendarContract.Calendars.ACCOUNT_NAME, calendarName)
                    put(CalendarContract.Calendars.NAME, calendarName)
                    put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, _calendarName)
                    put(CalendarContract.Calendars.CALENDAR_COLOR, _calendarColor)
                }

                val builtUri = CalendarContract.Calendars.CONTENT_URI
                    .buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, calendarName)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL")
                    .build()
                val inserted = database.insertRow(builtUri, values)
                // The new id is the last path segment of the returned row URI; caching it lets
                // later models with the same calendar reuse it.
                calendarId = inserted!!.lastPathSegment!!.toLong()
                calendarIds[calendarName] = calendarId
            }
            // operations.size is where this model's event insert will land, because
            // buildEventOperations puts it first; a first model with two attendees and one
            // reminder fills indices 0 to 3, so the next event sits at 4.
            operations += buildEventOperations(calendarId, model, calendarName, operations.size)
        }

        runCatching {
            database.applyBatch(CalendarContract.AUTHORITY, operations)
        }.onFailure {
            it.printStackTrace()
            referenceIds.clear()
        }
        return referenceIds
    }

    // eventId is the index of the event insert within the batch; attendees and reminders refer back to it
    private fun buildEventOperations(
        calendarId: Long, model: EventModel, accountName: String, eventId: Int
    ): List<ContentProviderOperation> {
        // Holds the event insert first, then one insert per attendee, then one per reminder; the
        // back references depend on this order.
        val operations = arrayListOf<ContentProviderOperation>()

        val op: ContentProviderOperation.Builder = ContentProviderOperation.newInsert(
            CalendarContract.Events.CONTENT_URI
                .buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Events.ACCOUNT_TYPE, "LOCAL")
                .build()
        )
        op.withValue(CalendarContract.Events.CALENDAR_ID, calendarId)
        op.withValue(CalendarContract.Events.TITLE, model.name)
        op.withValue(CalendarContract.Events.DTSTART, model.from.time)
        op.withValue(CalendarContract.Events.DTEND, model.to.time)
        op.withValue(CalendarContract.Events.EVENT_LOCATION, model.location)
        op.withValue(CalendarContract.Events.DESCRIPTION, model.descriptionNotes)
        op.withValue(CalendarContract.Events.EVENT_TIMEZONE, model.timezone)
        op.withValue(CalendarContract.Events.ALL_DAY, model.allDay)

        // Duration and recurrence rule are written only when non-empty; otherwise those columns
        // are left out.
        if (model.eventDuration?.durationString?.isNotEmpty() == true) {
            op.withValue(CalendarContract.Events.DURATION, model.eventDuration.durationString)
        }

        if (model.recurrenceRule?.toString()?.isNotEmpty() == true) {
            op.withValue(CalendarContract.Events.RRULE, model.recurrenceRule.toString())
        }

        operations += op.build()

        for (attObject in model.arrGuestsAttendees) {
            val opG: ContentProviderOperation.Builder = ContentProviderOperation.newInsert(
                CalendarContract.Attendees.CONTENT_URI.buildUpon().build()
            )
            opG.withValueBackReference(CalendarContract.Attendees.EVENT_ID, eventId)
            opG.withValue(CalendarContract.Attendees.ATTENDEE_NAME, attObject["AT_NAME"])
            opG.withValue(CalendarContract.Attendees.ATTENDEE_EMAIL, attObject["AT_EMAIL"])
            operations += opG.build()
        }


        for (remObject in model.arrReminders) {
            val opR: ContentProviderOperation.Builder = ContentProviderOperation.newInsert(
                CalendarContract.Reminders.CONTENT_URI
                    .buildUpon().build()
            )
            opR.withValueBackReference(CalendarContract.Reminders.EVENT_ID, eventId)
            opR.withValue(CalendarContract.Reminders.MINUTES, remObject["RM_MINUTES"])
            // A null or empty RM_TYPE falls back to the method value "0".
            val type = remObject["RM_TYPE"] as String?
            opR.withValue(
                CalendarContract.Reminders.METHOD,
                if (type == null || type.isEmpty()) "0" else type
            )
            operations += opR.build()
        }
        return operations
    }
}
