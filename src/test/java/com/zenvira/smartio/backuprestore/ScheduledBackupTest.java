package com.zenvira.smartio.backuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.App;
import com.zenvira.smartio.activities.CloudBackupRestoreActivity;
import com.zenvira.smartio.activities.CloudSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The settings' automatic backup sets the daily alarm; at its time the notification leads to the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledBackupTest {

    @Test
    public void automaticBackupSchedulesTheAlarmWhoseNotificationOpensTheDashboard() {
        CloudSettingsActivity settings = Robolectric.setupActivity(CloudSettingsActivity.class);
        ((CheckBox) settings.findViewById(R.id.auto_backup)).performClick();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertTrue(ScheduleBackupReceiver.isAutoBackupEnabled());

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new ScheduleBackupReceiver().onReceive(App.getContext(), fired);
        NotificationManager manager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals("cloud_backup", shown.getChannelId());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(CloudBackupRestoreActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("from_notification", false));

        ((CheckBox) settings.findViewById(R.id.auto_backup)).performClick();
        assertNull(alarms.getNextScheduledAlarm());
    }
}
