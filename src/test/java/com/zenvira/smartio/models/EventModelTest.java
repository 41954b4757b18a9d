package com.zenvira.smartio.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventModelTest {

    /** A calendar event sent to the other phone keeps its DURATION (recurring events have no end). */
    @Test
    public void durationSurvivesTheTransferJson() {
        EventModel sent = new EventModel();
        sent.setName("Standup");
        sent.setFrom(new Date(1000L));
        sent.setTo(new Date(0L));
        sent.setRecurrenceRule(new RecurrenceRule());
        EventDuration duration = new EventDuration();
        duration.parse("P1DT2H30M");
        sent.setEventDuration(duration);

        EventModel received = new EventModel();
        assertTrue(received.setValuesWithJson(sent.jsonString()));

        assertEquals("Standup", received.getName());
        assertEquals("P1DT2H30M", received.getEventDuration().durationString);
        assertEquals((26 * 60 + 30) * 60 * 1000L, received.getEventDuration().getMillis());
    }
}
