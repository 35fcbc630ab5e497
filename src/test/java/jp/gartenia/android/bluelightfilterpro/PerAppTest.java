/*
 * Drives the per-app filter screens under Robolectric. The main screen's img3 button opens
 * AppActivity. On AppActivity, the switch (ripple1) and the detection dialog (ripple3) send the
 * user to system settings when accessibility or usage access is lacking, and ripple2 opens
 * AppListActivity, where a mode is stored per package. Helpers tap views, idle the main looper,
 * read which resource an ImageView was built from and pop the next started intent. The ServiceHost
 * rule supplies the preferences and runs started services. Usage-stats detection is exercised by
 * recording foreground events and waiting for DetectService's Timer thread to post its polls to
 * the main looper.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.balysv.materialripple.MaterialRippleLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PerAppTest {
    @Rule
    public final ServiceHost host = new ServiceHost();
    MainActivity main;

    @Before
    public void openMainScreen() {
        // POST_NOTIFICATIONS is granted before MainActivity is built, so every test here starts
        // from a main screen with that permission already in place.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the screen that the main screen's button starts. */
    static <T extends FragmentActivity> ActivityController<T> open(MainActivity main, int button, Class<T> type) {
        // The click queues the started intent; getNextStartedActivity pops it, the class-name
        // check fails at once if the button opens another screen, and building from that same
        // intent keeps its extras.
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** A tap: a MaterialRippleLayout hands its click listener to its one child. */
    static void click(View view) {
        (view instanceof MaterialRippleLayout ? ((MaterialRippleLayout) view).getChildAt(0) : view).performClick();
        // Idling runs whatever the click posted to the main looper before the caller looks at the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int image(View view) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so tests compare
        // R.mipmap ids instead of bitmaps.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    static View inDialog(FragmentActivity activity, int id) {
        // The screens show their dialogs as DialogFragments tagged "dialog"; views are found
        // through getDialog() because they live in the dialog's window, not the activity's.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(id);
    }

    String nextSettings() {
        // Pops the next started intent and keeps only its action, which for the settings screens
        // is the Settings action constant.
        return shadowOf(host.app).getNextStartedActivity().getAction();
    }

    /** Presses the OK of the explanation that leads to settings. */
    static void confirm() {
        // ShadowAlertDialog tracks the platform AlertDialog, and the tap goes through click so the
        // looper is idled afterwards.
        click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    void usageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // The mode is set for this app's own uid and package, the pair the app's own usage-access
        // check would query.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void perAppSwitchLeadsToAccessibilitySettingsAndFallsBackOffWithoutTheService() {
        // With the accessibility service not enabled, dialog_button2 opens accessibility settings
        // while the switch still shows on.
        ActivityController<AppActivity> screen = open(main, R.id.img3, AppActivity.class);
        AppActivity activity = screen.get();
        click(activity.findViewById(R.id.ripple1));
        click(inDialog(activity, R.id.dialog_button2));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextSettings());
        assertEquals(R.mipmap.onswitch, image(activity.findViewById(R.id.onoff1)));

        // Pausing and resuming plays out the return from settings; the service is still off, so
        // "app_betsu" is stored false and the switch shows off.
        screen.pause().resume();
        assertFalse(host.prefs().getBoolean("app_betsu", true));
        assertEquals(R.mipmap.offswitch, image(activity.findViewById(R.id.onoff1)));
    }

    @Test
    public void usageDetectionNeedsUsageAccessForTheSwitchAndTheDetectionChoice() throws Exception {
        // Detection by usage stats is chosen and access denied, so the switch tap first shows an
        // explanation whose OK opens usage access settings.
        host.prefs().edit().putBoolean("detect_by_accessibility", false).commit();
        usageAccess(AppOpsManager.MODE_IGNORED);
        ActivityController<AppActivity> screen = open(main, R.id.img3, AppActivity.class);
        AppActivity activity = screen.get();
        View toggle = activity.findViewById(R.id.ripple1);
        click(toggle);
        confirm();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextSettings());
        screen.pause().resume();
        // Coming back still without access leaves "app_betsu" false.
        assertFalse(host.prefs().getBoolean("app_betsu", true));

        // Granted in settings: the switch stays on and detection starts on return.
        click(toggle);
        confirm();
        // Access is granted only after OK is pressed, matching the user turning it on while in
        // settings.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        screen.pause().resume();
        // host.run is called before isRunning so that the service start requested on resume has
        // been carried out.
        host.run();
        assertEquals(R.mipmap.onswitch, image(activity.findViewById(R.id.onoff1)));
        assertTrue(host.isRunning(DetectService.class));
        // A second tap turns per-app mode off, and DetectService is expected to stop.
        click(toggle);
        host.run();
        assertFalse(host.isRunning(DetectService.class));

        // The detection dialog: accessibility without the service goes to its settings and falls
        // back to usage stats on return; usage stats without access comes back to accessibility.
        click(activity.findViewById(R.id.ripple3));
        click(inDialog(activity, R.id.select1));
        confirm();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextSettings());
        screen.pause().resume();
        assertFalse(host.prefs().getBoolean("detect_by_accessibility", true));
        // Both the stored flag and the radio image in the still-open dialog are checked.
        assertEquals(R.mipmap.radio_on, image(inDialog(activity, R.id.select2_img)));

        // Usage access is taken away again, so choosing usage stats (select2) also needs settings
        // and reverts to select1 on return.
        usageAccess(AppOpsManager.MODE_IGNORED);
        click(inDialog(activity, R.id.select2));
        confirm();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextSettings());
        screen.pause().resume();
        assertTrue(host.prefs().getBoolean("detect_by_accessibility", false));
        assertEquals(R.mipmap.radio_on, image(inDialog(activity, R.id.select1_img)));
    }

    /** A launcher app with its label and its own icon. */
    Drawable installApp(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = AccessTest.activityInfo(packageName);
        info.nonLocalizedLabel = label;
        // Icon id 1 pairs with the addDrawableResolution below, so the package manager returns
        // this exact object and assertSame can compare identity.
        info.activityInfo.icon = 1;
        // The colour from the label length only gives each app a distinct icon object; its value
        // is never checked.
        Drawable icon = new ColorDrawable(label.length());
        shadowOf(host.app.getPackageManager()).addDrawableResolution(packageName, 1, icon);
        // Registered under ACTION_MAIN with CATEGORY_LAUNCHER, the query that lists launcher apps.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        return icon;
    }

    @Test
    public void appListShowsLauncherAppsAndStoresTheChosenModeForTheTappedApp() {
        Drawable readerIcon = installApp("com.example.reader", "Reader");
        installApp("com.example.mail", "Mail");
        installApp("com.example.zoo", "Zoo");
        // Zoo gets a stored mode of 2 beforehand, and the list below expects it first, ahead of
        // Mail and Reader.
        host.prefs().edit().putInt("com.example.zoo", 2).commit();
        // AsyncTask work runs on the calling thread, so loading completes inside the looper idles
        // below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppActivity perApp = open(main, R.id.img3, AppActivity.class).get();
        click(perApp.findViewById(R.id.ripple2));
        // Advancing the clock 200 ms runs anything the tap scheduled with a delay before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), intent.getComponent().getClassName());
        AppListActivity list = Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Both views are hidden once loading has ended.
        assertEquals(View.GONE, list.findViewById(R.id.progressBar1).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.text1).getVisibility());
        ListView listView = list.findViewById(R.id.listView);
        // populateItems lays out the ListView's rows so getChildAt can return them.
        shadowOf(listView).populateItems();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            labels.add(((TextView) listView.getChildAt(i).findViewById(R.id.text10)).getText().toString());
        }
        assertEquals(Arrays.asList("Zoo", "Mail", "Reader"), labels);
        // Index 2 is Reader, per the order just asserted; no mode is stored for it yet, so its
        // image_filter is INVISIBLE.
        View reader = listView.getChildAt(2);
        assertSame(readerIcon, ((ImageView) reader.findViewById(R.id.image)).getDrawable());
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.image_filter).getVisibility());

        // The set button opens a dialog showing the app's icon. Its ripple1 stores 1 under the
        // package name and dismisses the dialog.
        click(reader.findViewById(R.id.set));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertSame(readerIcon, ((ImageView) inDialog(list, R.id.select_imgview)).getDrawable());
        click(inDialog(list, R.id.ripple1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, host.prefs().getInt("com.example.reader", 0));
        assertNull(list.getSupportFragmentManager().findFragmentByTag("dialog"));
        // The rows are populated again so Reader's row is rebound and shows the stored mode as a
        // visible onoff_on marker.
        shadowOf(listView).populateItems();
        View marked = listView.getChildAt(2).findViewById(R.id.image_filter);
        assertEquals(View.VISIBLE, marked.getVisibility());
        assertEquals(R.mipmap.onoff_on, image(marked));
    }

    /** Records an app coming to the front, as usage stats do. */
    void moveToFront(String packageName) throws Exception {
        // Sleeping 2 ms and then stamping the event at now minus 1 ms gives successive events
        // distinct, increasing times, so the latest one is the app last moved to the front.
        Thread.sleep(2);
        UsageStatsManager usage = (UsageStatsManager) host.app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(packageName, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /** Waits (10 s at most) for a thread of the app to post work to the main looper. */
    static void awaitPost() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Loops while the main looper has nothing queued. It returns on the first post or at the
        // deadline without failing, which leaves a timeout for the caller's asserts to catch.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /** Runs DetectService's next poll, which its Timer thread posts to the main looper. */
    void poll() throws Exception {
        awaitPost();
        // 600 ms of looper time runs the posted check and the work it schedules before the caller
        // asserts on the filter.
        host.runFor(Duration.ofMillis(600));
    }

    void screen(String action) {
        // The broadcast goes to the app's registered receivers, and idling lets them run before
        // the test goes on.
        host.app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean filterOn(ServiceHost host) {
        // Both must hold: the stored flag and a running FilterService.
        return host.prefs().getBoolean("dousatyuu", false) && host.isRunning(FilterService.class);
    }

    /** Turns per-app mode on by usage stats on its screen, which starts DetectService. */
    void startUsageDetection() throws Exception {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = AccessTest.activityInfo("com.example.home");
        // Registers com.example.home as a HOME activity; later tests bring that package to the
        // front as going home.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // Accessibility is enabled even though detection is by usage stats, so the switch tap does
        // not stop at the accessibility step seen in the first test.
        host.enableAccessibility();
        host.prefs().edit().putBoolean("detect_by_accessibility", false).commit();
        usageAccess(AppOpsManager.MODE_ALLOWED);
        click(open(main, R.id.img3, AppActivity.class).get().findViewById(R.id.ripple1));
        host.run();
        assertTrue(host.isRunning(DetectService.class));
    }

    @Test
    public void usageStatsDetectionTurnsTheFilterOnForItsAppAndRestoresOnLeaving() throws Exception {
        // Mode 1 is stored for the reader before detection starts.
        host.prefs().edit().putInt("com.example.reader", 1).commit();
        startUsageDetection();
        moveToFront("com.example.reader");
        poll();
        assertTrue(filterOn(host));

        // Moving to an app with no stored mode turns the filter back off, the state it had before
        // the reader came to the front.
        moveToFront("com.example.mail");
        poll();
        assertFalse(host.prefs().getBoolean("dousatyuu", true));
        assertFalse(host.isRunning(FilterService.class));
    }

    @Test
    public void offRuleHomeScreenAndScreenOffOnDuringUsageDetection() throws Exception {
        host.prefs().edit().putInt("com.example.news", 2).commit();
        startUsageDetection();
        // The main switch turns the filter on first, so the stored mode 2 has something to turn
        // off.
        click(main.findViewById(R.id.dousa_switch));
        host.runFor(Duration.ofMillis(600));
        assertTrue(filterOn(host));

        // An app stored as 2 turns the filter off; going home ends that and brings it back.
        moveToFront("com.example.home");
        // Each moveToFront is followed by its own poll, so detection sees one front app at a time.
        poll();
        moveToFront("com.example.news");
        poll();
        assertFalse(host.prefs().getBoolean("dousatyuu", true));
        moveToFront("com.example.home");
        poll();
        assertTrue(filterOn(host));
        // After going home, "app_betsu_jikkoutyuu" is false, while "app_betsu_jikkoumae_dousatyuu"
        // stays true, matching the filter being on before news came up.
        assertFalse(host.prefs().getBoolean("app_betsu_jikkoutyuu", true));
        assertTrue(host.prefs().getBoolean("app_betsu_jikkoumae_dousatyuu", false));

        // Screen off stops the polling, screen on takes it up again.
        screen(Intent.ACTION_SCREEN_OFF);
        // The sleep gives the Timer thread time to act on screen off. News then comes to the front
        // and a full second passes, yet the filter is still on, so no poll ran.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        moveToFront("com.example.news");
        Thread.sleep(1000);
        host.runFor(Duration.ofMillis(600));
        assertTrue(filterOn(host));
        // Screen on resumes polling, and the next poll sees news and turns the filter off.
        screen(Intent.ACTION_SCREEN_ON);
        poll();
        assertFalse(host.prefs().getBoolean("dousatyuu", true));

        // In accessibility mode the service has nothing to do and stops.
        host.prefs().edit().putBoolean("detect_by_accessibility", true).commit();
        // With "detect_by_accessibility" now true, the service is started again and is expected to
        // stop itself.
        host.app.startService(new Intent(host.app, DetectService.class));
        host.run();
        assertFalse(host.isRunning(DetectService.class));
    }
}
