package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Daily alarm, used below Android O, that starts a service at a time of the timer kept in the
 * "app" preferences ("<key>_hour" and "<key>_min"). A time already passed today fires first
 * tomorrow.
 */
abstract class DailyAlarmScheduler {
    private final Context context;
    private final String timeKey;
    private final Class<?> service;

    DailyAlarmScheduler(Context context, String timeKey, Class<?> service) {
        this.context = context;
        this.timeKey = timeKey;
        this.service = service;
    }

    public void setAlarm() {
        // MODE_MULTI_PROCESS rereads the file on access, so times saved by another process are
        // seen.
        SharedPreferences prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        Calendar calendar = Calendar.getInstance();
        // Missing keys read as 0, so a time never saved fires at midnight.
        calendar.set(Calendar.HOUR_OF_DAY, prefs.getInt(timeKey + "_hour", 0));
        calendar.set(Calendar.MINUTE, prefs.getInt(timeKey + "_min", 0));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The test is strictly earlier, so a time equal to now stays today. For example, 07:30 set
        // at 09:00 first fires at 07:30 tomorrow.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An alarm with an equal PendingIntent is replaced, so calling setAlarm again moves the
        // time instead of adding a second alarm.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent());
    }

    public void cancelAlarm() {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent());
    }

    /**
     * The same intent and request code in setAlarm and cancelAlarm, so a cancel finds the alarm.
     */
    private PendingIntent pendingIntent() {
        Intent intent = new Intent(context, service);
        // Request code 0 is shared by both schedulers. Their intents name different services, so
        // the alarms stay apart.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
