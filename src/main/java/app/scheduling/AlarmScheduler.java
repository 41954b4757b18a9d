/*
 * Schedules and cancels WorkManager work by sending command intents to a service with
 * startService, instead of running the work itself. Each WorkSpec becomes a schedule-work intent
 * built by CommandHandler, and cancel sends a stop-work intent for the given id.
 */
package app.scheduling;

import android.content.Context;
import android.content.Intent;

import androidx.work.impl.background.systemalarm.CommandHandler;

import androidx.work.Logger;
import androidx.work.impl.Scheduler;
import androidx.work.impl.model.WorkSpec;

public class AlarmScheduler implements Scheduler {

    public static final String tag = Logger.tagWithPrefix("SystemAlarmScheduler");

    public final Context context;

    public AlarmScheduler(Context context) {
        // Keeps the application context so the scheduler does not hold on to a shorter-lived
        // context it was created with.
        this.context = context.getApplicationContext();
    }

    public final void scheduleWorkSpec(WorkSpec workSpec) {
        Logger.get().debug(tag,
                String.format("Scheduling work with workSpecId %s", workSpec.id));
        Intent scheduleIntent =
                CommandHandler.createScheduleWorkIntent(context, workSpec.id);
        context.startService(scheduleIntent);
    }

    @Override
    public void cancel(String workSpecId) {
        Intent cancelIntent = CommandHandler.createStopWorkIntent(context, workSpecId);
        context.startService(cancelIntent);
    }

    @Override
    public void schedule(WorkSpec... workSpecs) {
        // Sends one intent per spec in the order given; an empty array sends nothing.
        for (WorkSpec workSpec : workSpecs) {
            scheduleWorkSpec(workSpec);
        }
    }

    @Override
    public boolean hasLimitedSchedulingSlots() {
        return true;
    }
}
