/*
 * Exercises the lib_mypermission walkthrough and PermissionChecker under Robolectric. One test
 * taps the main switch without permissions and follows MP_PermissionActivity through its
 * accessibility step, where MP_PermissionAutobackService watches for the setting and brings the
 * walkthrough back. It then follows the notification step and ends on the main screen. Other tests
 * check that each checkPermissions flag looks only at its own grant, that a pending overlay prompt
 * under 20 seconds old is not counted as missing, and that starting the watch service twice
 * returns to the walkthrough once. PermissionChecker's static prompt fields are shared across
 * tests, so clearPrompt resets them after each one.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.airbnb.lottie.LottieAnimationView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;
import jp.gartenia.android.lib_mypermission.MP_PermissionAutobackService;
import permissions2.PermissionChecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics makes Robolectric mark the window visible (Lottie plays only in a visible
 * window); a paused Choreographer keeps frames, and so the looping animation, from running to its
 * end before the test looks (Robolectric cuts an endless repeat to one).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PermissionWalkthroughTest {
    @Rule
    public final ServiceHost host = new ServiceHost();

    @After
    public void clearPrompt() {
        PermissionChecker.promptPending = false;
        PermissionChecker.lastPromptTime = 0;
    }

    @Test
    public void walkthroughLeadsThroughAccessibilityAndNotificationsBackToTheMainScreen() throws Exception {
        ShadowChoreographer.setPaused(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears starts queued while MainActivity was built, so the next started activity is the
        // one the switch tap launches.
        shadowOf(host.app).clearNextStartedActivities();
        main.findViewById(R.id.dousa_switch).performClick();
        Intent walkthrough = shadowOf(host.app).getNextStartedActivity();
        ActivityController<MP_PermissionActivity> controller = Robolectric.buildActivity(MP_PermissionActivity.class, walkthrough).setup();
        MP_PermissionActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame lays out the window

        // Only the steps asked for are shown: seven other ripples are GONE, and the accessibility
        // step (4) and notification step (10) are numbered 1 and 2.
        for (int id : new int[]{R.id.ripple1, R.id.ripple2, R.id.ripple3, R.id.ripple6, R.id.ripple7, R.id.ripple8, R.id.ripple9}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals("1", ((TextView) activity.findViewById(R.id.text4)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.text10)).getText().toString());
        // Step 4 comes first, so it is active and step 10 waits.
        assertStep(activity, 4, true);
        assertStep(activity, 10, false);

        activity.findViewById(R.id.ripple4).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // OK in the explanation starts the watch service and opens accessibility settings.
        dialog.findViewById(R.id.ok_btn).performClick();
        host.run();
        assertTrue(host.isRunning(MP_PermissionAutobackService.class));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());

        host.enableAccessibility();
        // The service polls on a Timer thread every 500 ms (real time) and posts its check to the main looper.
        Intent back = null;
        // Up to 200 rounds of 100 ms, about 20 s of real time. The Timer runs on real time, which
        // the paused looper does not advance, so sleeping is what lets it fire.
        for (int i = 0; i < 200 && back == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            back = shadowOf(host.app).getNextStartedActivity();
        }
        assertEquals(MP_PermissionActivity.class.getName(), back.getComponent().getClassName());

        // Resuming checks again: accessibility is now on, so the watch service stops and step 10
        // becomes active.
        controller.pause().resume();
        host.run();
        assertFalse(host.isRunning(MP_PermissionAutobackService.class));
        assertStep(activity, 10, true);
        assertStep(activity, 4, false);

        activity.findViewById(R.id.ripple10).performClick();
        // Request code 103 marks the notification request. The result is delivered by hand as a
        // denial.
        assertEquals(103, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(103, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial, "notification_syokaizumi" is set in the "mp" preferences, and the next
        // tap opens this package's details settings instead of asking again.
        assertTrue(host.app.getSharedPreferences("mp", 0).getBoolean("notification_syokaizumi", false));
        shadowOf(host.app).clearNextStartedActivities();
        activity.findViewById(R.id.ripple10).performClick();
        Intent details = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + host.app.getPackageName(), details.getDataString());

        // With notifications granted, the resume finds nothing left, so it starts MainActivity and
        // finishes the walkthrough.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller.pause().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The active step plays its animation in the active colour; the others are greyed and disabled. */
    void assertStep(MP_PermissionActivity activity, int n, boolean active) {
        // Ids are looked up by name from n, so one helper covers any step that has rippleN, textN
        // and animN views.
        int ripple = activity.getResources().getIdentifier("ripple" + n, "id", activity.getPackageName());
        TextView number = activity.findViewById(activity.getResources().getIdentifier("text" + n, "id", activity.getPackageName()));
        LottieAnimationView anim = activity.findViewById(activity.getResources().getIdentifier("anim" + n, "id", activity.getPackageName()));
        assertEquals(active, activity.findViewById(ripple).isEnabled());
        // This relies on the paused Choreographer described on the class: frames never run, so the
        // animation cannot reach its end and stop on its own.
        assertEquals(active, anim.isAnimating());
        assertEquals(activity.getColor(active ? R.color.mp_textColor : R.color.mp_textColor16), number.getCurrentTextColor());
        assertEquals(active ? R.drawable.mp_rounded_textview : R.drawable.mp_rounded_textview2,
                shadowOf(number.getBackground()).getCreatedFromResId());
    }

    @Test
    public void eachFlagOnlyEnablesItsOwnCheck() {
        // All three app ops start as IGNORED, so their checks report missing until granted.
        for (String op : new String[]{AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE}) {
            appOp(op, AppOpsManager.MODE_IGNORED);
        }
        ShadowEnvironment.addExternalDir("sdcard");
        // With no flag set nothing is checked, so nothing is reported missing.
        assertFalse(missing(-1));
        // grants[i] satisfies only check i, in the order of checkPermissions' flags: overlay,
        // usage stats, write settings, storage, location, Bluetooth connect, all-files access,
        // accessibility, notifications.
        Runnable[] grants = {
                () -> ShadowSettings.setCanDrawOverlays(true),
                () -> appOp(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_ALLOWED),
                () -> appOp(AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.MODE_ALLOWED),
                () -> shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                () -> shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION),
                () -> shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT),
                () -> appOp(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_ALLOWED),
                host::enableAccessibility,
                () -> shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)};
        for (int i = 0; i < grants.length; i++) {
            // Check i must be missing before its grant and not after it; earlier grants stay in
            // place, so a flag that looked at another check would fail here.
            assertTrue("check " + i, missing(i));
            grants[i].run();
            assertFalse("check " + i, missing(i));
        }
    }

    @Test
    public void missingOverlayIsNotCountedForTwentySecondsAfterAPromptAndItsStepThenComesBack() {
        // With a prompt pending, a missing overlay is ignored for 20 s after lastPromptTime: 19000
        // ms ago gives false, and 20001 ms ago gives true.
        PermissionChecker.promptPending = true;
        PermissionChecker.lastPromptTime = System.currentTimeMillis() - 19000;
        assertFalse(missing(0));
        PermissionChecker.lastPromptTime = System.currentTimeMillis() - 20001;
        assertTrue(missing(0));
        // Without a pending prompt, the time does not matter, and a prompt made just now still
        // counts as missing.
        PermissionChecker.promptPending = false;
        PermissionChecker.lastPromptTime = System.currentTimeMillis();
        assertTrue(missing(0));

        ShadowChoreographer.setPaused(true);
        PermissionChecker.promptPending = true;
        // Asks for the overlay step (1) and the notification step (10) while the prompt is pending
        // and was made just now.
        Intent steps = new Intent(host.app, MP_PermissionActivity.class).putExtra("overlay", true).putExtra("notification", true);
        ActivityController<MP_PermissionActivity> controller = Robolectric.buildActivity(MP_PermissionActivity.class, steps).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertStep(controller.get(), 1, false);
        assertStep(controller.get(), 10, true);
        // Moving the prompt more than 20 s into the past and resuming brings step 1 back as the
        // active step.
        PermissionChecker.lastPromptTime = System.currentTimeMillis() - 20001;
        controller.pause().resume();
        assertStep(controller.get(), 1, true);
        assertStep(controller.get(), 10, false);
    }

    @Test
    public void aRepeatedStartOfThePermissionWatchReturnsToTheWalkthroughOnce() throws Exception {
        Intent watch = new Intent(host.app, MP_PermissionAutobackService.class).putExtra("notification", true);
        // The same intent is started twice before the service runs, and the grant comes after both
        // starts.
        host.app.startService(watch);
        host.app.startService(watch);
        host.run();
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        int returns = 0;
        // About 2 s of real time. Each round idles the looper and drains every started activity,
        // so a second return would be counted.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent back; (back = shadowOf(host.app).getNextStartedActivity()) != null; returns++) {
                assertEquals(MP_PermissionActivity.class.getName(), back.getComponent().getClassName());
            }
        }
        assertEquals(1, returns);
    }

    /** PermissionChecker with only the n-th check asked for (the argument order), or none for -1. */
    boolean missing(int n) {
        // Index n sets the n-th boolean argument; the package name sits between the eighth flag
        // and the ninth.
        boolean[] f = new boolean[9];
        if (n >= 0) {
            f[n] = true;
        }
        return PermissionChecker.checkPermissions(host.app, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], host.app.getPackageName(), f[8]);
    }

    void appOp(String op, int mode) {
        // Sets the op for this app's uid and package through the shadow AppOpsManager.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(op, Process.myUid(), host.app.getPackageName(), mode);
    }
}
