package de.torteria.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

/**
 * Daily reminder at 20:00 to book the day's entries. The notification opens EntryActivity with
 * "fromReminder" set.
 */
public class AlarmReceiver extends BroadcastReceiver {
    static final String CHANNEL_ID = "reminder";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        showReminder(context, NOTIFICATION_ID, context.getString(R.string.reminder_daily));
    }

    /**
     * Called on every start. The alarm's PendingIntent is always the same, so setting it again
     * replaces the earlier alarm instead of adding one.
     */
    public static void setupAlarm(Context context) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 20);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Today's time has passed, so the first reminder comes tomorrow.
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        setRepeating(context, AlarmReceiver.class, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY);
    }

    static void setRepeating(Context context, Class<? extends BroadcastReceiver> receiver, long firstTime, long interval) {
        Intent intent = new Intent(context, receiver);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTime, interval, pendingIntent);
    }

    /**
     * Posts the reminder; a tap opens a new entry, marked as coming from a reminder.
     */
    static void showReminder(Context context, int notificationId, String text) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent entryIntent = new Intent(context, EntryActivity.class);
        entryIntent.putExtra("fromReminder", true);
        entryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, entryIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * PendingIntents must state their mutability from API 31 on; the flag exists from API 23.
     */
    private static int immutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
