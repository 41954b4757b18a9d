/*
 * Schedules a daily alarm whose delivery posts an ongoing notification leading to
 * CloudBackupRestoreActivity, and keeps the auto-backup state in the app's shared preferences.
 * scheduleBackup and cancelScheduledBackup build the same broadcast PendingIntent aimed at this
 * receiver, so the cancel matches the scheduled alarm, and each one records the enabled flag. Both
 * notification ids share one channel, and each notification opens the activity with a
 * from_notification extra. onReceive posts the primary notification with the cloud notification
 * strings.
 */
package com.zenvira.smartio.backuprestore;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenvira.smartio.App;
import com.zenvira.smartio.activities.CloudBackupRestoreActivity;
import com.my.hi.data.transfer.client.R;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class ScheduleBackupReceiver extends BroadcastReceiver {
    /**
     * Notification ids; cancelPrimaryNotification and cancelSecondaryNotification remove
     * notifications by these values.
     */
    private static final int NOTIFICATION_ID_PRIMARY = 1;
    private static final int NOTIFICATION_ID_SECONDARY = 2;
    /**
     * Channel id used for every notification built here; the channel is created on Android 8 and
     * later.
     */
    private static final String CHANNEL_ID = "cloud_backup";

    /**
     * Turns automatic backup on: the alarm (request code 2222, the one cancelScheduledBackup
     * cancels) fires first at firstAtMillis and then every day; its time is kept as the scheduled
     * id.
     */
    public static void scheduleBackup(long firstAtMillis) {
        Intent intent = new Intent(App.getContext(), ScheduleBackupReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(App.getContext(), 2222, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock times and wakes the device; from Android 4.4 repeating
        // alarms are inexact, so delivery can drift.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstAtMillis, AlarmManager.INTERVAL_DAY, pendingIntent);
        // commit writes synchronously, so the time is stored before the enabled flag is set.
        App.getInstance().prefs.edit().putLong("scheduled_id", firstAtMillis).commit();
        setAutoBackupEnabled(true);
    }

    public static void cancelScheduledBackup() {
        Intent intent = new Intent(App.getContext(), ScheduleBackupReceiver.class);
        // The same request code and intent identify the scheduled alarm for AlarmManager.cancel;
        // the stored scheduled_id is left unchanged.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(App.getContext(), 2222, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        setAutoBackupEnabled(false);
    }

    /**
     * Removes the secondary notification if it is posted; otherwise nothing happens.
     */
    public static void cancelSecondaryNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID_SECONDARY);
    }

    public static void cancelPrimaryNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID_PRIMARY);
    }

    /**
     * Returns 0 when no backup has been scheduled, otherwise the first alarm time last passed to
     * scheduleBackup.
     */
    public static Long getScheduledId() {
        return App.getInstance().prefs.getLong("scheduled_id", 0L);
    }

    public static Notification buildNotification(Context context, int notificationTitle, int notificationTicker, int notificationBody) {
        // From Android 8 a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists only updates its name, so repeating this on
            // every build is harmless; the channel takes the notification title as its name.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(notificationTitle), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Ongoing with auto-cancel off, so the user cannot swipe it away and tapping it leaves it
        // posted; only a cancel call or a newer post with the same id replaces it.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(getNotificationIcon())
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentTitle(App.getContext().getString(notificationTitle))
                .setTicker(App.getContext().getString(notificationTicker))
                .setContentText(App.getInstance().getString(notificationBody));

        Intent intent = new Intent(context, CloudBackupRestoreActivity.class);
        intent.putExtra("from_notification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for both notifications.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(contentIntent);

        return notificationBuilder.build();
    }

    public static int getNotificationIcon() {
        // From Lollipop on, the status-bar icon uses a separate drawable; earlier versions use the
        // launcher mipmap.
        boolean whiteIcon = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;

        if (whiteIcon)
            return R.drawable.ic_launcher_lollipop;
        else
            return R.mipmap.ic_launcher;
    }

    /**
     * False until scheduleBackup or setAutoBackupEnabled(true) stores it.
     */
    public static boolean isAutoBackupEnabled() {
        return App.getInstance().prefs.getBoolean("autoBackupEnabled", false);
    }

    // Only one of the two notifications is shown at a time
    public static void showNotification(Context context, int notificationId, int title, int ticker, int body) {
        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // For example, posting id 2 first cancels id 1; any other id is posted without cancelling
        // either.
        if (notificationId == NOTIFICATION_ID_PRIMARY) {
            notificationManager.cancel(NOTIFICATION_ID_SECONDARY);
        } else if (notificationId == NOTIFICATION_ID_SECONDARY) {
            notificationManager.cancel(NOTIFICATION_ID_PRIMARY);
        }
        notificationManager.notify(notificationId, buildNotification(context, title, ticker, body));
    }

    public static void showPrimaryNotification(Context context, int title, int ticker, int body) {
        showNotification(context, NOTIFICATION_ID_PRIMARY, title, ticker, body);
    }

    public static void setAutoBackupEnabled(boolean enabled) {
        SharedPreferences.Editor editor = App.getInstance().prefs.edit();
        editor.putBoolean("autoBackupEnabled", enabled);
        // commit is synchronous, so a following read sees the new value.
        editor.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationTitle = R.string.cloud_notification_title;
        int notificationTicker = R.string.cloud_notification_ticker;
        int notificationBody = R.string.cloud_notification_body;
        // Each alarm delivery reposts the primary notification; with the same id it replaces any
        // earlier one instead of adding another.
        showPrimaryNotification(context, notificationTitle, notificationTicker, notificationBody);
    }
}
