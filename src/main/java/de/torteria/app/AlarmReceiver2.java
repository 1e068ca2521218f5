package de.torteria.app;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Weekly reminder on Sunday at 18:00 to check the week's entries. It shares the notification code
 * of AlarmReceiver but has its own alarm and notification.
 */
public class AlarmReceiver2 extends BroadcastReceiver {
    private static final int NOTIFICATION_ID = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmReceiver.showReminder(context, NOTIFICATION_ID, context.getString(R.string.reminder_weekly));
    }

    /**
     * Called on every start; setting it again replaces the earlier alarm.
     */
    public static void setupAlarm(Context context) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        cal.set(Calendar.HOUR_OF_DAY, 18);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // This week's time has passed, so the first reminder comes next week.
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.WEEK_OF_YEAR, 1);
        }
        AlarmReceiver.setRepeating(context, AlarmReceiver2.class, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7);
    }
}
