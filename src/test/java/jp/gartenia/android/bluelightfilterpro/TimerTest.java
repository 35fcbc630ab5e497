/*
 * Exercises the timer screen and the daily alarms it arms. Before each test, TimerActivity is
 * opened from MainActivity's img4 button, with the accessibility service enabled and notification
 * permission granted. The tests then toggle the timer, pick times and fire alarms through
 * Robolectric's AlarmManager shadow, and ServiceHost runs the services those alarms start. The
 * screen arms alarms for AlarmSetOreoService and AlarmEndOreoService as foreground services.
 * BootAlarmScheduler and EndAlarmScheduler, called directly, arm alarms for MyAlarmService and
 * MyAlarmService_end, which broadcast to a receiver. The static alarms, alarm and next helpers are
 * also used by other tests.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import alarm.BootAlarmScheduler;
import alarm.EndAlarmScheduler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import static jp.gartenia.android.bluelightfilterpro.PerAppTest.awaitPost;
import static jp.gartenia.android.bluelightfilterpro.PerAppTest.click;
import static jp.gartenia.android.bluelightfilterpro.PerAppTest.filterOn;
import static jp.gartenia.android.bluelightfilterpro.PerAppTest.image;
import static jp.gartenia.android.bluelightfilterpro.PerAppTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    @Rule
    public final ServiceHost host = new ServiceHost();
    /**
     * Reassigned by openTimerScreen before every test.
     */
    TimerActivity timer;

    @Before
    public void openTimerScreen() {
        host.enableAccessibility();
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        timer = open(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.img4, TimerActivity.class).get();
    }

    String shown(int id) {
        return ((TextView) timer.findViewById(id)).getText().toString();
    }

    /** Taps a time row and sets the picker it opens. */
    void pick(int row, int hour, int minute) throws Exception {
        click(timer.findViewById(row));
        // The picker appears only after a 200 ms delay, so the clock is advanced before
        // getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
        // Confirming a time can start services that re-arm its alarm, and host.run carries those
        // out.
        host.run();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Matches alarms by the service class their PendingIntent targets and returns the first match,
     * or null when there is none; fire relies on that null to confirm the alarm was consumed.
     */
    static ScheduledAlarm alarm(Class<? extends Service> service) {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The next time the clock shows hour:minute, as a daily alarm fires. */
    static long next(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // With seconds and milliseconds zeroed, the current minute is already earlier than now
        // (except at its very first millisecond), so it maps to tomorrow.
        if (time.getTimeInMillis() < System.currentTimeMillis()) {
            time.add(Calendar.DATE, 1);
        }
        return time.getTimeInMillis();
    }

    /**
     * Fires the alarm as AlarmManager does, which takes it off the schedule. From Android 8 it
     * starts the service of an app in the background only as a foreground service.
     */
    void fire(Class<? extends Service> service) throws Exception {
        // The alarm's PendingIntent must start its service as a foreground service.
        assertTrue(shadowOf(alarm(service).operation).isForegroundService());
        alarms().fireAlarm(alarm(service));
        // Firing takes the alarm off the schedule, so any alarm found later is a re-armed one.
        assertNull(alarm(service));
        // This lets 600 ms of posted work elapse and then starts the services it asked for.
        host.runFor(Duration.ofMillis(600));
    }

    @Test
    public void timerArmsDailyAlarmsThatTurnTheFilterOnAndOffUntilSwitchedOff() throws Exception {
        // The defaults are timer off, start at 18:00 and end at 06:00.
        assertEquals(R.mipmap.offswitch, image(timer.findViewById(R.id.onoff1)));
        assertEquals("18:00", shown(R.id.text2));
        assertEquals("06:00", shown(R.id.text3));
        // The start time is this minute, so the alarm fires now and then re-arms for tomorrow.
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        pick(R.id.ripple2, hour, minute);
        assertEquals(String.format("%02d:%02d", hour, minute), shown(R.id.text2));

        // ripple1 toggles the timer switch.
        click(timer.findViewById(R.id.ripple1));
        host.run();
        assertEquals(R.mipmap.onswitch, image(timer.findViewById(R.id.onoff1)));
        // The start alarm targets the next occurrence of the picked minute, which next() puts on
        // tomorrow.
        assertEquals(next(hour, minute), alarm(AlarmSetOreoService.class).triggerAtTime);
        assertEquals(next(6, 0), alarm(AlarmEndOreoService.class).triggerAtTime);
        // Arming the alarms alone does not turn the filter on.
        assertFalse(filterOn(host));

        fire(AlarmSetOreoService.class);
        assertTrue(filterOn(host));
        assertEquals(next(hour, minute), alarm(AlarmSetOreoService.class).triggerAtTime);
        // More than 23 hours away means the re-armed alarm is tomorrow's, not the minute that just
        // fired.
        assertTrue(next(hour, minute) > System.currentTimeMillis() + Duration.ofHours(23).toMillis());
        fire(AlarmEndOreoService.class);
        // The end alarm clears dousatyuu and stops FilterService, then re-arms for 06:00 below.
        assertFalse(host.prefs().getBoolean("dousatyuu", true));
        assertFalse(host.isRunning(FilterService.class));
        assertEquals(next(6, 0), alarm(AlarmEndOreoService.class).triggerAtTime);

        click(timer.findViewById(R.id.ripple1));
        host.run();
        assertEquals(R.mipmap.offswitch, image(timer.findViewById(R.id.onoff1)));
        // Switching the timer off cancels both alarms.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void newTimeReArmsOnlyItsAlarmAndAlarmsThatFindNothingToDoStillReArm() throws Exception {
        click(timer.findViewById(R.id.ripple1));
        host.run();
        // A new end time re-arms only the end alarm: the start alarm stays at 18:00 and the count
        // stays at 2.
        pick(R.id.ripple3, 7, 5);
        assertEquals("07:05", shown(R.id.text3));
        assertEquals(next(7, 5), alarm(AlarmEndOreoService.class).triggerAtTime);
        assertEquals(next(18, 0), alarm(AlarmSetOreoService.class).triggerAtTime);
        assertEquals(2, alarms().getScheduledAlarms().size());

        // The end alarm with the filter already off, and the start alarm without the
        // accessibility service that draws the filter, leave it off.
        fire(AlarmEndOreoService.class);
        // An empty ENABLED_ACCESSIBILITY_SERVICES takes this app's service out of the enabled list
        // before the start alarm fires.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        fire(AlarmSetOreoService.class);
        assertFalse(host.prefs().getBoolean("dousatyuu", true));
        assertFalse(host.isRunning(FilterService.class));
        // Both alarms re-arm for their next day even though neither one changed the filter.
        assertEquals(next(7, 5), alarm(AlarmEndOreoService.class).triggerAtTime);
        assertEquals(next(18, 0), alarm(AlarmSetOreoService.class).triggerAtTime);
    }

    /** Fires a pre-Oreo alarm: its service broadcasts from a thread of its own, then the receiver acts. */
    void fireAndReceive(Class<? extends Service> service) throws Exception {
        // The firing queues MyAlarmService or MyAlarmService_end; host.run starts it, awaitPost
        // covers its thread's broadcast, and runFor lets the receiver's work run.
        alarms().fireAlarm(alarm(service));
        host.run();
        awaitPost();
        host.runFor(Duration.ofMillis(600));
    }

    @Test
    public void belowOreoDailyAlarmsBroadcastToTheReceiverThatTurnsTheFilterOnAndOff() throws Exception {
        // The schedulers run without the screen here, so the timer flag and a 07:05 start time are
        // written straight to the preferences.
        host.prefs().edit().putBoolean("timer_dousa", true).putInt("timer_start_hour", 7).putInt("timer_start_min", 5).commit();
        new BootAlarmScheduler(host.app).setAlarm();
        new EndAlarmScheduler(host.app).setAlarm();
        ScheduledAlarm start = alarm(MyAlarmService.class);
        // The start alarm is an RTC_WAKEUP alarm that repeats every INTERVAL_DAY from the next
        // 07:05.
        assertEquals(AlarmManager.RTC_WAKEUP, start.type);
        assertEquals(AlarmManager.INTERVAL_DAY, start.interval);
        assertEquals(next(7, 5), start.triggerAtTime);
        // The end alarm uses 06:00.
        assertEquals(next(6, 0), alarm(MyAlarmService_end.class).triggerAtTime);

        fireAndReceive(MyAlarmService.class);
        assertTrue(filterOn(host));
        fireAndReceive(MyAlarmService_end.class);
        assertFalse(host.prefs().getBoolean("dousatyuu", true));
        assertFalse(host.isRunning(FilterService.class));
    }

    @Test
    public void belowOreoCancelFindsTheAlarmsAndTheReceiverIgnoresAlarmsWhileTheTimerIsOff() throws Exception {
        new BootAlarmScheduler(host.app).setAlarm();
        new EndAlarmScheduler(host.app).setAlarm();
        // Cancelling finds the same alarms that setAlarm armed, so the schedule ends up empty.
        new BootAlarmScheduler(host.app).cancelAlarm();
        new EndAlarmScheduler(host.app).cancelAlarm();
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // The receiver's action is broadcast directly while the timer has never been switched on
        // in this test, so the filter must stay off.
        host.app.sendBroadcast(new Intent("jp.gartenia.android.bluelightfilterpro_MyAlarmAction"));
        host.runFor(Duration.ofMillis(600));
        assertFalse(host.prefs().getBoolean("dousatyuu", true));
        assertFalse(host.isRunning(FilterService.class));
    }
}
