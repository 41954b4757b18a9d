/*
 * Links WorkManager work ids to AlarmManager alarms through a SystemIdInfo row that stores the
 * PendingIntent request code. scheduleAlarm reuses that code or allocates and stores a new one,
 * setAlarmAt arms a wakeup alarm with a delay-met intent under it, and cancelAndRemove cancels the
 * alarm and deletes the row. A PendingIntent is found by its request code and an equal intent, so
 * the stored code is what lets a later cancel reach the same alarm.
 */
package app.scheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.background.systemalarm.CommandHandler;

import androidx.work.Logger;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.SystemIdInfo;
import androidx.work.impl.model.SystemIdInfoDao;
import androidx.work.impl.utils.IdGenerator;

public class AlarmUtils {

    public static final String tag = Logger.tagWithPrefix("Alarms");

    /**
     * With no stored row this does nothing. The alarm is cancelled before the row is deleted,
     * while its system id is still known.
     */
    public static void cancelAndRemove(Context context, WorkManagerImpl workManager, String workSpecId) {
        WorkDatabase database = workManager.getWorkDatabase();
        SystemIdInfoDao systemIdInfoDao = database.systemIdInfoDao();
        SystemIdInfo systemIdInfo = systemIdInfoDao.getSystemIdInfo(workSpecId);
        if (systemIdInfo != null) {
            cancelAlarm(context, workSpecId, systemIdInfo.systemId);
            Logger.get().debug(tag,
                    String.format("Removing SystemIdInfo for workSpecId (%s)", workSpecId));
            systemIdInfoDao.removeSystemIdInfo(workSpecId);
        }
    }

    public static void cancelAlarm(Context context, String workSpecId, int systemId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is
        // cancelled if no alarm was ever set.
        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                systemId,
                CommandHandler.createDelayMetIntent(context, workSpecId),
                PendingIntent.FLAG_NO_CREATE
        );

        if (pendingIntent != null && alarmManager != null) {
            Logger.get().debug(tag,
                    String.format(
                            "Cancelling existing alarm with (workSpecId, systemId) (%s, %s)",
                            workSpecId,
                            systemId
                    )
            );
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * triggerAt is wall-clock milliseconds since the epoch, because RTC_WAKEUP measures against
     * System.currentTimeMillis.
     */
    public static void scheduleAlarm(Context context,
                                     WorkManagerImpl workManager,
                                     String workSpecId,
                                     long triggerAt) {
        WorkDatabase database = workManager.getWorkDatabase();
        SystemIdInfoDao systemIdInfoDao = database.systemIdInfoDao();
        SystemIdInfo systemIdInfo = systemIdInfoDao.getSystemIdInfo(workSpecId);
        if (systemIdInfo != null) {
            // An identifier already exists: cancel its alarm before setting the new one.
            AlarmUtils.cancelAlarm(context, workSpecId, systemIdInfo.systemId);
            setAlarmAt(context, workSpecId, systemIdInfo.systemId, triggerAt);
        } else {
            // A new id comes from the database's generator, and the row is stored before arming so
            // later calls reuse this id.
            IdGenerator idGenerator = new IdGenerator(database);
            int alarmId = idGenerator.nextAlarmManagerId();
            systemIdInfoDao.insertSystemIdInfo(new SystemIdInfo(workSpecId, alarmId));
            setAlarmAt(context, workSpecId, alarmId, triggerAt);
        }
    }

    public static void setAlarmAt(Context context,String workSpecId,int alarmId,long triggerAt) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras, so
        // re-arming the same id replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                alarmId,
                CommandHandler.createDelayMetIntent(context, workSpecId),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Without the alarm service, no alarm is set and no error is raised.
        if (alarmManager != null) {
            // From KitKat on, set() may deliver late, so setExact keeps the requested time; on
            // older versions set() is already exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            }
        }
    }

}
