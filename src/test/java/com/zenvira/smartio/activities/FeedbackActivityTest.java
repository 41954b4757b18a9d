package com.zenvira.smartio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.App;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ui.MessageDialog;
import server.ServerStandIn;

/** The feedback form: its e-mail checks, and a report with logs sent to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private static String shownMessage() {
        return ((MessageDialog) ShadowDialog.getLatestDialog()).descriptionView.getText().toString();
    }

    @Test
    public void aMissingOrMalformedEmailShowsItsMessageAndSendsNothing() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        activity.feedbackText.setText("Contacts did not arrive");

        activity.sendButton.performClick();
        assertEquals(activity.getString(R.string.enter_email_feedback), shownMessage());
        assertTrue(activity.sendButton.isEnabled());

        activity.emailText.setText("user.example.org");
        activity.sendButton.performClick();
        assertEquals(activity.getString(R.string.vaild_email), shownMessage());
        assertNull(activity.requestTask);
    }

    @Test
    public void feedbackWithLogsReachesTheServerAndTheFormIsCleared() throws Exception {
        ServerStandIn server = ServerStandIn.forTests();
        App.getInstance().logger.write("transfer stopped: socket closed");
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.attachLogsCheckBox.getVisibility());

        activity.feedbackText.setText("Contacts did not arrive");
        activity.emailText.setText("user@example.org");
        activity.attachLogsCheckBox.setChecked(true);
        activity.sendButton.performClick();
        long end = System.currentTimeMillis() + 10000;
        while (activity.requestTask != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        Map<String, String> report;
        synchronized (server.reports) {
            report = server.reports.get(server.reports.size() - 1);
        }
        assertEquals("FEEDBACK", report.get("tag"));
        assertEquals("user@example.org", report.get("email"));
        assertTrue(report.get("scenario").startsWith("User Wrote : Contacts did not arrive<br/>Source : NA"));
        assertTrue(report.get("details").contains("transfer stopped: socket closed"));

        assertEquals(activity.getString(R.string.sent_successfully), shownMessage());
        assertEquals("", activity.emailText.getText().toString());
        assertEquals("", activity.feedbackText.getText().toString());
        assertFalse(App.getInstance().logger.getLogs().contains("transfer stopped: socket closed"));
    }
}
