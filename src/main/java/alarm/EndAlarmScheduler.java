package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

import jp.gartenia.android.bluelightfilterpro.MyAlarmService_end;

/**
 * Daily alarm, used below Android O, that starts MyAlarmService_end at the timer's end time
 * ("timer_end_hour" and "timer_end_min" in the "app" preferences). A time already passed
 * today fires first tomorrow.
 */
public class EndAlarmScheduler {
    private final Context context;

    public EndAlarmScheduler(Context context) {
        this.context = context;
    }

    public void setAlarm() {
        SharedPreferences prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, prefs.getInt("timer_end_hour", 0));
        calendar.set(Calendar.MINUTE, prefs.getInt("timer_end_min", 0));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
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
        Intent intent = new Intent(context, MyAlarmService_end.class);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
