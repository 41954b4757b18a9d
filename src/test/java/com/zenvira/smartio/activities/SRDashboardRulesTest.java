package com.zenvira.smartio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.widget.Button;
import android.widget.GridView;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import app.sync.DeviceInfo;

import app.adapters.CapabilityGridAdapter;
import app.adapters.TransferListAdapter;
import app.transfer.SmartioConfig;
import app.transfer2.CategoryList;
import app.transfer2.SenderSession;

import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import phone.TableProvider;
import server.ServerStandIn;

/** The sender dashboard's rules: the time estimate per ticked category, skip, and pause / resume. */
@RunWith(RobolectricTestRunner.class)
public class SRDashboardRulesTest {

    SRDashboardActivity screen;
    GridView grid;
    Button next;

    /** 150 contacts on the phone, a queue session (no socket), the dashboard open with the estimation config loaded. */
    @Before
    public void openDashboard() throws Exception {
        ServerStandIn.forTests();
        Robolectric.setupContentProvider(TableProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(TableProvider.class, CalendarContract.AUTHORITY);
        for (int i = 1; i <= 150; i++) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.RawContacts.CONTACT_ID, i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, row);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.addExternalDir("sdcard");
        App.getInstance().platformName = DeviceInfo.getOsName(false); // as the splash screen loads it
        AppUtils.loadEstimatedTimeConfig();
        SenderSession.instance = null;
        SenderSession.getInstance().startQueueSession();
        // a receiver waiting on the relay, and the session the sender opened with it there
        String device = new JSONObject(post(SmartioConfig.channelUrl, "device_name", "Receiver")).getString("id");
        SenderSession.getInstance().sessionId =
                new JSONObject(post(SmartioConfig.connectionActivationUrl, "activation_code", device)).getString("id");
        screen = Robolectric.buildActivity(SRDashboardActivity.class).setup().get();
        grid = screen.findViewById(R.id.gridCapabilities);
        next = screen.findViewById(R.id.buttonC);
    }

    static String post(String url, String key, String value) throws Exception {
        Request request = new Request.Builder().url(url).post(new FormBody.Builder().add(key, value).build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    HashMap<String, Object> tick(int position) throws Exception {
        HashMap<String, Object> item = (HashMap<String, Object>) grid.getAdapter().getItem(position);
        grid.getChildAt(position).findViewById(R.id.layout).performClick();
        StartTest.runUntil(() -> next.isEnabled() && screen.getCurrentTransactions().containsKey(item.get(CapabilityGridAdapter.KEY_NAME)));
        return item;
    }

    /** Contacts: 150 x 20 ms = 3 s, shown on the item and as the total; a category the config lacks adds nothing. */
    @Test
    public void eachTickedCategoryShowsItsEstimateAndTheTotalAddsThemUp() throws Exception {
        HashMap<String, Object> contacts = tick(0);
        assertEquals(CategoryList.contactsType, contacts.get(CapabilityGridAdapter.KEY_NAME));
        assertEquals(AppUtils.formatDurationShort(3), contacts.get(CapabilityGridAdapter.KEY_SPACE_REQUIRED));
        assertEquals(AppUtils.formatDurationShort(3), screen.getFreeText().getText().toString());

        App.getInstance().cachedValues.remove(CategoryList.calendarsType);
        HashMap<String, Object> calendars = tick(1);
        assertNull(calendars.get(CapabilityGridAdapter.KEY_SPACE_REQUIRED));
        assertEquals(2, screen.getCurrentTransactions().size());
        assertEquals(AppUtils.formatDurationShort(3), screen.getFreeText().getText().toString());
    }

    /** Pause holds the sending before its next category and keeps where it stopped; resume lets it go on and clears that. */
    @Test
    public void pauseHoldsTheSendingAndResumeLetsItGoOn() throws Exception {
        tick(0);
        screen.getPauseButton().performClick();
        assertEquals(screen.getString(R.string.resume), screen.getPauseButton().getText().toString());
        assertEquals(App.AppState.ST_PAUSED, App.getInstance().appState);
        assertEquals(CategoryList.contactsType, App.getInstance().prefs.getString("current_pause_cap", ""));

        screen.startSending(null);
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("waits while paused", screen.getSendingThread().isAlive());

        screen.getPauseButton().performClick();
        assertEquals(screen.getString(R.string.pause), screen.getPauseButton().getText().toString());
        assertFalse(App.getInstance().prefs.contains("current_pause_cap"));
        StartTest.runUntil(() -> !screen.getSendingThread().isAlive());
        assertFalse(screen.getSendingThread().isAlive());
    }

    /** A category skipped while the sending waits ends as skipped and is never sent. */
    @Test
    public void aSkippedCategorySendsNothing() throws Exception {
        tick(0);
        screen.getPauseButton().performClick();
        screen.startSending(null);
        screen.onSkipClicked(0);
        screen.getPauseButton().performClick();
        StartTest.runUntil(() -> !screen.getSendingThread().isAlive());
        HashMap<String, Object> row = App.getInstance().connectionManager.getItem(0);
        StartTest.runUntil(() -> AppUtils.toBoolean(row.get(TransferListAdapter.doneKey)));

        assertTrue(AppUtils.toBoolean(row.get(TransferListAdapter.skippedKey)));
        assertTrue(AppUtils.toBoolean(row.get(TransferListAdapter.doneKey)));
        assertTrue(SenderSession.getInstance().sentIds.isEmpty());
    }

    /** The contacts the sender may read are loaded for sending once the dashboard has the permission. */
    @Test
    public void theContactsItMayReadAreLoadedForSending() throws Exception {
        StartTest.runUntil(() -> App.getInstance().contactLoader.getContactCount() == 150);
        assertEquals(150, App.getInstance().contactLoader.getContactCount());
    }

    /** The Files category's type picker lists the document types, all sent at first; a tapped type is no longer scanned. */
    @Test
    public void aTappedFileTypeIsLeftOut() throws Exception {
        screen.showFileTypes();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        GridView types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.fileCapabilitiesGridView);
        assertTrue(App.getInstance().getContactNames().contains("pdf"));
        types.getChildAt(0).findViewById(R.id.layout).performClick();
        StartTest.runUntil(() -> !App.getInstance().getContactNames().contains("pdf"));
        assertFalse(App.getInstance().getContactNames().contains("pdf"));
        assertTrue(App.getInstance().getContactNames().contains("docx"));
    }
}
