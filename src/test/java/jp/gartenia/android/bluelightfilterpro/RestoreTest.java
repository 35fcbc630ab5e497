/*
 * Simulates a device restart and an app update by delivering BOOT_COMPLETED and
 * MY_PACKAGE_REPLACED to the receivers the manifest registers. ServiceHost then carries out the
 * services those receivers start, and the tests check what comes back from the saved preferences.
 * The filter returns only after RebootTimerService's delay, which thirtySecondsLater runs at once
 * by building the service's timer task reflectively and then draining the main looper. Alarm
 * checks reuse TimerTest's static helpers.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TimerTask;

import static jp.gartenia.android.bluelightfilterpro.TimerTest.alarm;
import static jp.gartenia.android.bluelightfilterpro.TimerTest.alarms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    @Rule
    public final ServiceHost host = new ServiceHost();

    /** The accessibility service stays enabled across a restart, as Android keeps it. */
    @Before
    public void accessibilityStaysOn() {
        host.enableAccessibility();
    }

    /** Hands the system's broadcast to the receiver that the manifest names for it. */
    void deliver(String action, BroadcastReceiver receiver) {
        // setPackage limits the query to this app, so the result lists only its own receivers for
        // the action.
        Intent intent = new Intent(action).setPackage(host.app.getPackageName());
        List<ResolveInfo> found = host.app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // The first match must be the receiver under test, so a missing manifest entry or one
        // pointing elsewhere fails here before onReceive is called.
        assertEquals(receiver.getClass().getName(), found.get(0).activityInfo.name);
        receiver.onReceive(host.app, intent);
    }

    /**
     * Runs the work RebootTimerService's java.util.Timer holds for 30 s of real time, at once: the
     * timer's task (its first anonymous class) posts it to the main thread, where it also cancels
     * the timer.
     */
    void thirtySecondsLater() throws Exception {
        RebootTimerService service = host.get(RebootTimerService.class);
        // A null timer would mean the service never scheduled its delayed work.
        assertNotNull(service.timer);
        // The "$1" suffix picks RebootTimerService's first anonymous class, so another anonymous
        // class declared ahead of the task would change what this loads.
        Class<?> task = Class.forName(RebootTimerService.class.getName() + "$1");
        ((TimerTask) task.getDeclaredConstructor(RebootTimerService.class).newInstance(service)).run();
        // Idling the main looper runs what the task posted, including the timer's cancel.
        shadowOf(Looper.getMainLooper()).idle();
        // host.run then carries out the starts and stops that the posted work asked for, such as
        // FilterService's start.
        host.run();
    }

    @Test
    public void bootRestartsUsageDetectionAndTheTimerAndBringsTheFilterBack30SecondsLater() throws Exception {
        // These four flags are what the boot receiver reads; the checks below expect
        // DetectService, both daily alarms and RebootTimerService to follow from them.
        host.prefs().edit().putBoolean("app_betsu", true).putBoolean("detect_by_accessibility", false)
                .putBoolean("timer_dousa", true).putBoolean("dousatyuu", true).commit();
        deliver(Intent.ACTION_BOOT_COMPLETED, new StartupReceiver());
        host.run();
        assertTrue(host.isRunning(DetectService.class));
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertNotNull(alarm(AlarmSetOreoService.class));
        assertNotNull(alarm(AlarmEndOreoService.class));
        assertTrue(host.isRunning(RebootTimerService.class));
        // Right after boot the filter is still off, because it waits on the timer.
        assertFalse(host.isRunning(FilterService.class));

        thirtySecondsLater();
        assertTrue(host.isRunning(FilterService.class));
        assertTrue(host.isRunning(NotifiService.class));
        // The timer service has called stopSelf once it has brought the filter back.
        assertTrue(shadowOf(host.get(RebootTimerService.class)).isStoppedBySelf());
    }

    @Test
    public void updateShowsTheOffNotificationForPatternOneOnlyAndBringsBackAFilterLeftOn() throws Exception {
        // With the filter off and notification pattern 1, the update must show only the off
        // notification.
        host.prefs().edit().putBoolean("dousatyuu", false).putInt("notifi_pattern", 1).commit();
        deliver(Intent.ACTION_MY_PACKAGE_REPLACED, new UpdateBroadcastReceiver());
        // peek leaves the intent queued, so host.run below still starts it.
        Intent notification = shadowOf(host.app).peekNextStartedService();
        assertEquals(NotifiService.class.getName(), notification.getComponent().getClassName());
        // The default of true means the assert passes only if filter_on is present and false.
        assertFalse(notification.getBooleanExtra("filter_on", true));
        host.run();
        assertNotNull(shadowOf(host.get(NotifiService.class)).getLastForegroundNotification());
        // NotifiService is the only running service, and with no alarms scheduled the update arms
        // no timer.
        assertEquals(1, host.running.size());
        assertEquals(0, alarms().getScheduledAlarms().size());

        // Pattern 2 shows nothing while the filter is off; a filter left on comes back by
        // RebootTimerService, after an update as after a boot.
        host.prefs().edit().putInt("notifi_pattern", 2).commit();
        deliver(Intent.ACTION_BOOT_COMPLETED, new StartupReceiver());
        // With pattern 2 and the filter off, the boot receiver starts no service at all.
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.prefs().edit().putBoolean("dousatyuu", true).commit();
        // dousatyuu is now true, so this update must take the same RebootTimerService path as a
        // boot.
        deliver(Intent.ACTION_MY_PACKAGE_REPLACED, new UpdateBroadcastReceiver());
        host.run();
        assertTrue(host.isRunning(RebootTimerService.class));
        thirtySecondsLater();
        assertTrue(host.isRunning(FilterService.class));
    }
}
