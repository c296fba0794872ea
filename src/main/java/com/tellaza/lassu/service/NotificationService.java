/*
 * Shows a reminder notification that opens MainActivity when tapped, and schedules it to repeat
 * weekly. toggle creates, only if none exists yet, a repeating wake-up alarm for Friday at 20:30
 * that starts this service. Each start runs onHandleIntent, which builds and posts the
 * notification under a fixed id. toggle only ever schedules and never cancels an alarm.
 */
package com.tellaza.lassu.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.tellaza.lassu.LassuApplication;
import com.tellaza.lassu.R;
import com.tellaza.lassu.activity.MainActivity;

import java.util.Calendar;

public class NotificationService extends IntentService {

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // setAutoCancel removes the notification once the user taps it.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notif)
                        .setContentTitle(getString(R.string.need_ride))
                        .setContentText(getString(R.string.use_lassu))
                        .setAutoCancel(true);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed because the activity is started from a service context rather than
        // from an activity.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("org.sample.rides.notification_type", 3333);

        // FLAG_UPDATE_CURRENT reuses a PendingIntent with the same request code and replaces its
        // extras with the current ones.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                2222, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each weekly post replace the previous notification rather than stack
        // beside it.
        notificationManager.notify(3333, builder.build());
    }

    public static void toggle() {
        Context context =
                LassuApplication.getApplication().getApplicationContext();

        Intent intent = new Intent(context, NotificationService.class);

        // Only schedule the weekly reminder if it isn't already scheduled
        PendingIntent pendingIntent =
                PendingIntent.getService(context, 1111, intent,
                        PendingIntent.FLAG_NO_CREATE);

        // The lookup matches on request code 1111 and an equal intent, so the check and the alarm
        // below must keep the same values, or a second alarm would be scheduled.
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getService(context, 1111, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Fields are set within the current week. A time that is already past moves to next
            // week, so the alarm does not fire soon after scheduling.
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
            calendar.set(Calendar.HOUR_OF_DAY, 20);
            calendar.set(Calendar.MINUTE, 30);
            // For example, when called on Friday at 21:00, 20:30 today is already past, so the
            // first alarm is set for the next Friday at 20:30.
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
            }

            AlarmManager alarmManager =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP wakes the device at wall-clock time. The inexact variant lets the system
            // shift each firing to batch alarms, and after the first one it repeats every seven
            // days.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY * 7, pendingIntent);
        }
    }
}
