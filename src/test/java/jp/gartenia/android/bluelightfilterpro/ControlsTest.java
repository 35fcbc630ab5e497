/*
 * Robolectric tests that drive the filter the way a user would: clicks on the main screen and its
 * dialogs, MaterialRippleLayout taps, the notification's RemoteViews buttons, widget taps, tile
 * callbacks and direct starts of the step services. After each action the test advances
 * ServiceHost, mostly by 600 ms so that Access's 500 ms fade has finished, then checks the host's
 * preferences, its running services, the posted notifications and the mipmap ids of drawn images.
 * Several tests begin without accessibility or notification permission, to follow the paths that
 * ask for them. LauncherWidgets takes the launcher's part, so widget updates are drawn and widget
 * taps reach WidgetService.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.karumi.dexter.DexterActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

import jp.gartenia.android.lib_mypermission.MP_NotifiSettingActivity100;
import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;
import jp.gartenia.android.lib_mypermission.MP_PermissionAutobackService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's controls, its dialogs, the notification, the widget and the tile. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    @Rule
    public final ServiceHost host = new ServiceHost();

    /**
     * Removes and returns the oldest started activity not yet read, or null once the queue is
     * empty; the empty while loops below rely on that null to drain it.
     */
    Intent nextActivity() {
        return shadowOf(host.app).getNextStartedActivity();
    }

    /** The resource an ImageView shows. */
    static int image(View view) {
        // The shadow records the resource a drawable was created from, so switch, widget and
        // notification icons can be compared with R.mipmap ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void mainSwitchWalksThroughThePermissionScreenThenTurnsTheFilterOnAndOff() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // Running the host before the click means that anything found after the click comes from
        // the click itself.
        host.run();

        // With neither accessibility nor notification permission granted, the switch only opens
        // MP_PermissionActivity and asks for both, with te2000 as the accessibility text on the
        // screen and in its dialog.
        activity.findViewById(R.id.dousa_switch).performClick();
        Intent permission = nextActivity();
        assertEquals(MP_PermissionActivity.class.getName(), permission.getComponent().getClassName());
        assertTrue(permission.getBooleanExtra("notification", false));
        assertEquals(activity.getString(R.string.mp_setsumei_notification), permission.getStringExtra("notification_desc"));
        assertTrue(permission.getBooleanExtra("access", false));
        assertEquals(activity.getString(R.string.te2000), permission.getStringExtra("access_desc"));
        assertEquals(activity.getString(R.string.te2000), permission.getStringExtra("access_desc_dialog"));
        assertEquals(activity.getPackageName(), permission.getStringExtra("access_package"));

        // The user grants both; the permission screen sends them back to the main screen.
        host.enableAccessibility();
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The main screen is paused while the permission screen is shown and resumed once that
        // screen starts MainActivity again, so it is onResume that turns the filter on.
        main.pause();
        Robolectric.buildActivity(MP_PermissionActivity.class, permission).setup();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        main.resume();
        host.runFor(Duration.ofMillis(600));
        assertTrue(host.prefs().getBoolean("dousatyuu", false));
        assertTrue(host.isRunning(FilterService.class));
        assertTrue(host.isRunning(NotifiService.class));
        // onswitch2 is drawn while the filter is on and offswitch2 while it is off.
        assertEquals(R.mipmap.onswitch2, image(activity.findViewById(R.id.dousa_switch)));

        activity.findViewById(R.id.dousa_switch).performClick();
        host.runFor(Duration.ofMillis(600));
        assertFalse(host.prefs().getBoolean("dousatyuu", true));
        assertFalse(host.isRunning(FilterService.class));
        assertEquals(R.mipmap.offswitch2, image(activity.findViewById(R.id.dousa_switch)));
    }

    @Test
    public void turningOnWithoutTheServiceExplainsAndOpensAccessibilitySettings() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run();

        // The switch and onResume check the same service before they call toggleFilter, so no tap
        // reaches this fallback today; it is called as they call it.
        activity.toggleFilter();
        // toggleFilter with the service off shows te900 instead of laying a filter.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.te900), shadowOf(dialog).getMessage());

        // Dismissing the dialog sends the user to the system accessibility settings.
        dialog.dismiss();
        host.run();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity().getAction());
        // The stored state and the switch image both read as on even though the service is still
        // off.
        assertTrue(host.prefs().getBoolean("dousatyuu", false));
        assertEquals(R.mipmap.onswitch2, image(activity.findViewById(R.id.dousa_switch)));
    }

    /** The main screen with the service on and the filter on, as after the user's first tap. */
    MainActivity filterOn() throws Exception {
        host.enableAccessibility();
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The 600 ms run leaves the overlay and NotifiService in place before the caller
        // continues.
        activity.findViewById(R.id.dousa_switch).performClick();
        host.runFor(Duration.ofMillis(600));
        return activity;
    }

    static Dialog dialogOf(MainActivity activity, Class<? extends DialogFragment> type) {
        // Returns the Dialog of the first attached fragment of the given type, or null if there is
        // none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return ((DialogFragment) fragment).getDialog();
            }
        }
        return null;
    }

    static void click(View view) {
        view.performClick();
        // Idling runs the fragment and dialog work that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap, for the MaterialRippleLayout rows, which hand it on to their child after the ripple. */
    static void tap(View view) {
        // A down and an up at the same time and point make one tap; idling for a second lets the
        // ripple finish and the delayed click reach the child.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void filterDialogSetsColourOpacityFadeAndShowsTheQuickPanelHelp() throws Exception {
        MainActivity activity = filterOn();
        click(activity.findViewById(R.id.img1));
        Dialog dialog = dialogOf(activity, MainActivity.FilterColorDialog.class);

        // filter_layout5 is the fifth colour row, so filter_num becomes 5 and only check mark
        // index 4 is left visible.
        click(dialog.findViewById(R.id.filter_layout5));
        host.run();
        assertEquals(5, host.prefs().getInt("filter_num", 0));
        int[] checks = {R.id.filter_check1, R.id.filter_check2, R.id.filter_check3, R.id.filter_check4,
                R.id.filter_check5, R.id.filter_check6, R.id.filter_check7, R.id.filter_check8};
        for (int i = 0; i < 8; i++) {
            assertEquals(i == 4, dialog.findViewById(checks[i]).getVisibility() == View.VISIBLE);
        }
        // The live overlay is recoloured straight away, since Access reuses its filterView.
        assertEquals(activity.getColor(R.color.filter_color5),
                ((ColorDrawable) host.get(Access.class).filterView.getBackground()).getColor());

        ((SeekBar) dialog.findViewById(R.id.slider)).setProgress(35);
        assertEquals(35, host.prefs().getInt("filter_opacity", 0));
        assertEquals("35%", text(dialog.findViewById(R.id.slider_suuti)));

        // ripple1 flips filter_animation: the first tap turns the default true off and the second
        // turns it back on.
        tap(dialog.findViewById(R.id.ripple1));
        assertFalse(host.prefs().getBoolean("filter_animation", true));
        tap(dialog.findViewById(R.id.ripple1));
        assertTrue(host.prefs().getBoolean("filter_animation", false));

        // ripple6 opens the quick-panel help on top; its second button closes only the help,
        // leaving the colour dialog showing.
        tap(dialog.findViewById(R.id.ripple6));
        Dialog help = dialogOf(activity, MainActivity.QuickPanelHelpDialog.class);
        assertTrue(help.isShowing());
        click(help.findViewById(R.id.dialog_button2));
        assertFalse(help.isShowing());
        assertTrue(dialog.isShowing());
    }

    Notification notification(int id) {
        // Asks the NotificationManager shadow for the notification last posted under this id, or
        // null if it has been cancelled.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void notificationDialogPicksThePatternAndRebuildsTheNotification() throws Exception {
        // filterOn has granted POST_NOTIFICATIONS, so every pattern can be chosen here.
        MainActivity activity = filterOn();
        click(activity.findViewById(R.id.img2));
        Dialog dialog = dialogOf(activity, MainActivity.NotifiSelectDialog.class);

        // Pattern 3 stops NotifiService and cancels notification 123.
        tap(dialog.findViewById(R.id.ripple3));
        host.run();
        assertEquals(3, host.prefs().getInt("notifi_pattern", 0));
        assertFalse(host.isRunning(NotifiService.class));
        assertNull(notification(123));

        // Pattern 2 posts notification 123 again, using the sdk31 layout at minimum priority.
        tap(dialog.findViewById(R.id.ripple2));
        host.run();
        assertEquals(2, host.prefs().getInt("notifi_pattern", 0));
        assertEquals(R.layout.notification_layout_sdk31, notification(123).contentView.getLayoutId());
        assertEquals(NotificationCompat.PRIORITY_MIN, notification(123).priority);

        // ripple4 raises the priority to maximum, and its label changes to te95.
        tap(dialog.findViewById(R.id.ripple4));
        host.run();
        assertEquals(activity.getString(R.string.te95), text(dialog.findViewById(R.id.ripple4_text)));
        assertEquals(NotificationCompat.PRIORITY_MAX, notification(123).priority);

        // ripple5 switches the notification to the dark layout, and its label changes to t3.
        tap(dialog.findViewById(R.id.ripple5));
        host.run();
        assertEquals(activity.getString(R.string.t3), text(dialog.findViewById(R.id.ripple5_text)));
        assertEquals(R.layout.notification_layout_dark_sdk31, notification(123).contentView.getLayoutId());

        // Going back to pattern 1 marks its radio button and starts NotifiService again.
        tap(dialog.findViewById(R.id.ripple1));
        host.run();
        assertEquals(1, host.prefs().getInt("notifi_pattern", 0));
        assertEquals(R.mipmap.radio_on, image(dialog.findViewById(R.id.select1_img)));
        assertTrue(host.isRunning(NotifiService.class));
    }

    @Test
    public void withoutNotificationPermissionThePatternStaysAndADenialPointsToTheAppSettings() throws Exception {
        // Accessibility is on but POST_NOTIFICATIONS is not granted; pattern 3 is stored so that
        // any unwanted change to it would show.
        host.enableAccessibility();
        host.prefs().edit().putInt("notifi_pattern", 3).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity.findViewById(R.id.img2));
        Dialog dialog = dialogOf(activity, MainActivity.NotifiSelectDialog.class);

        // Pattern 2 needs the permission, so the stored 3 stays and Dexter's activity is launched
        // to request it.
        tap(dialog.findViewById(R.id.ripple2));
        host.run();
        assertEquals(3, host.prefs().getInt("notifi_pattern", 0));
        assertFalse(host.isRunning(NotifiService.class));
        Intent request = nextActivity();
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());

        // The user denies the system prompt, which then no longer offers itself.
        DexterActivity prompt = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        // The denial goes through the activity's result callback; idling delivers it to the
        // listener that shows the settings dialog.
        ShadowActivity.PermissionsRequest asked = shadowOf(prompt).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        prompt.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        // str98 points the user to the app settings; the positive button closes the dialog and
        // opens this app's details page through a package: URI, and the pattern is still 3.
        AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.str98), shadowOf(settings).getMessage());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.isShowing());
        Intent details = nextActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + activity.getPackageName(), details.getDataString());
        assertEquals(3, host.prefs().getInt("notifi_pattern", 0));
    }

    /** The filter notification as the shade draws it. */
    View shade() {
        // Applies the content view to a throwaway FrameLayout parent, giving a real view tree
        // whose buttons can be clicked and whose texts can be read.
        return notification(123).contentView.apply(host.app, new FrameLayout(host.app));
    }

    void press(int button) throws Exception {
        // shade() reads notification 123 again, so each press acts on the latest rebuilt views;
        // the 600 ms run covers any fade.
        shade().findViewById(button).performClick();
        host.runFor(Duration.ofMillis(600));
    }

    @Test
    public void notificationButtonsStepTheOpacityOpenTheAppAndToggleTheFilter() throws Exception {
        filterOn();
        while (nextActivity() != null) ;
        // view3 steps the opacity up by 5, from the default 20 to 25, which Access draws as alpha
        // 0.25.
        press(R.id.view3);
        assertEquals(25, host.prefs().getInt("filter_opacity", 0));
        assertEquals(0.25f, host.get(Access.class).filterView.getAlpha(), 0.001f);
        assertEquals("25%", text(shade().findViewById(R.id.view5_text)));

        // Two presses of view4 step it down by 5 each: 25 to 20 to 15.
        press(R.id.view4);
        press(R.id.view4);
        assertEquals(15, host.prefs().getInt("filter_opacity", 0));
        assertEquals(0.15f, host.get(Access.class).filterView.getAlpha(), 0.001f);
        assertEquals("15%", text(shade().findViewById(R.id.view5_text)));

        while (nextActivity() != null) ;
        // view2 only opens the main screen.
        press(R.id.view2);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());

        // view1 turns the filter off: Access removes its view and the notification's toggle icon
        // shows onoff_off.
        press(R.id.view1);
        assertFalse(host.prefs().getBoolean("dousatyuu", true));
        assertNull(host.get(Access.class).filterView);
        assertEquals(R.mipmap.onoff_off, image(shade().findViewById(R.id.img_view1)));
    }

    /**
     * The launcher's part. Robolectric's AppWidgetManager drops updates sent by provider name. This
     * draws each update on the provider's widgets and sends their taps as a launcher does, which
     * can fill nothing into an immutable PendingIntent that names its service.
     */
    @Implements(AppWidgetManager.class)
    public static class LauncherWidgets extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // For each widget of the provider the views are stored, then reapplied onto the shown
            // view with a handler that takes the place of the launcher's click dispatch.
            Context app = RuntimeEnvironment.getApplication();
            for (int id : getAppWidgetIds(provider)) {
                updateAppWidget(id, views);
                views.reapply(app, getViewFor(id), (view, pending, response) -> {
                    // Starting the saved intent is what sending it unchanged would do; returning
                    // true marks the click as handled.
                    assertTrue(shadowOf(pending).isImmutable());
                    app.startService(shadowOf(pending).getSavedIntent());
                    return true;
                });
            }
        }
    }

    void tapWidget(ShadowAppWidgetManager widgets, int id) throws Exception {
        // The click goes to R.id.widgetview; the 600 ms run covers the fade that the toggle
        // starts.
        widgets.getViewFor(id).findViewById(R.id.widgetview).performClick();
        host.runFor(Duration.ofMillis(600));
    }

    @Test
    @Config(shadows = LauncherWidgets.class)
    public void widgetDrawsTheStateAndATapTogglesTheFilter() throws Exception {
        host.enableAccessibility();
        // dousatyuu is stored as false so the first drawing is the off image; createWidget calls
        // onUpdate, and WidgetService draws once the host runs.
        host.prefs().edit().putBoolean("dousatyuu", false).commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.main);
        host.run();
        assertEquals(R.mipmap.widget2, image(widgets.getViewFor(id).findViewById(R.id.ImageViewId)));

        // A tap turns the filter on, Access lays its view, and the redraw shows widget1.
        tapWidget(widgets, id);
        assertTrue(host.prefs().getBoolean("dousatyuu", false));
        assertNotNull(host.get(Access.class).filterView);
        assertEquals(R.mipmap.widget1, image(widgets.getViewFor(id).findViewById(R.id.ImageViewId)));

        // A second tap reverses it, with the view gone and widget2 shown again.
        tapWidget(widgets, id);
        assertFalse(host.prefs().getBoolean("dousatyuu", true));
        assertNull(host.get(Access.class).filterView);
        assertEquals(R.mipmap.widget2, image(widgets.getViewFor(id).findViewById(R.id.ImageViewId)));
    }

    /** The quick-settings panel opening: the system binds the tile's service and starts listening. */
    static QuickSettingTileService openPanel() {
        // Created and then told to listen, as when the panel opens, so the tile is drawn from the
        // stored state.
        QuickSettingTileService tileService = Robolectric.buildService(QuickSettingTileService.class).create().get();
        tileService.onStartListening();
        return tileService;
    }

    @Test
    public void tileShowsTheStateAndATapTogglesTheFilter() throws Exception {
        host.enableAccessibility();
        host.prefs().edit().putBoolean("dousatyuu", false).commit();
        QuickSettingTileService tileService = openPanel();
        // onClick flips the tile at once; the filter itself only follows after the fade time.
        assertEquals(Tile.STATE_INACTIVE, tileService.getQsTile().getState());
        tileService.onClick();
        assertEquals(Tile.STATE_ACTIVE, tileService.getQsTile().getState());
        host.runFor(Duration.ofMillis(600));
        assertTrue(host.prefs().getBoolean("dousatyuu", false));
        assertNotNull(host.get(Access.class).filterView);

        // A new service instance still shows the tile as active, so the tile comes from the stored
        // state and not from the earlier instance.
        tileService = openPanel();
        assertEquals(Tile.STATE_ACTIVE, tileService.getQsTile().getState());
        tileService.onClick();
        assertEquals(Tile.STATE_INACTIVE, tileService.getQsTile().getState());
        host.runFor(Duration.ofMillis(600));
        assertFalse(host.prefs().getBoolean("dousatyuu", true));
        assertNull(host.get(Access.class).filterView);
    }

    /** Taps the foreground notification 111111: its shortcut opens its channel's settings and closes. */
    void tapForegroundNotification(Class<? extends Activity> shortcut) throws Exception {
        // Sending contentIntent acts as a tap; the shortcut activity opens the settings for the
        // posted notification's channel in this app and is finishing after onCreate.
        Notification posted = notification(111111);
        posted.contentIntent.send();
        Intent opened = nextActivity();
        assertEquals(shortcut.getName(), opened.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(shortcut, opened).create().get();
        Intent settings = nextActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(posted.getChannelId(), settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(host.app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void foregroundNotificationsOpenTheirChannelSettings() throws Exception {
        // filterOn leads to the app's foreground notification under id 111111.
        filterOn();
        while (nextActivity() != null) ;
        tapForegroundNotification(NotifiSettingActivity100.class);

        // Creating this service posts its own notification under the same id, and the shortcut of
        // that one is MP_NotifiSettingActivity100.
        Robolectric.buildService(MP_PermissionAutobackService.class).create();
        tapForegroundNotification(MP_NotifiSettingActivity100.class);
    }

    @Test
    public void switchAsksOnlyWhatThePatternNeedsAndTheNotificationFollowsThePattern() throws Exception {
        // With pattern 3 and nothing granted, the switch asks only for accessibility and leaves
        // out the notification extra.
        host.prefs().edit().putInt("notifi_pattern", 3).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (nextActivity() != null) ;
        activity.findViewById(R.id.dousa_switch).performClick();
        Intent permission = nextActivity();
        assertTrue(permission.getBooleanExtra("access", false));
        assertFalse(permission.hasExtra("notification"));

        // Pattern 3 needs no notification permission, patterns 1 and 2 do.
        host.enableAccessibility();
        // Once accessibility is on, the filter turns on without notification permission and
        // notification 123 is never posted.
        activity.findViewById(R.id.dousa_switch).performClick();
        host.runFor(Duration.ofMillis(600));
        assertTrue(host.prefs().getBoolean("dousatyuu", false));
        assertNull(notification(123));
        activity.findViewById(R.id.dousa_switch).performClick();
        host.runFor(Duration.ofMillis(600));
        // The tile and per-app switching go through OnOffService, which follows pattern 3 too.
        host.app.startService(new Intent(host.app, OnOffService.class));
        host.runFor(Duration.ofMillis(600));
        assertTrue(host.prefs().getBoolean("dousatyuu", false));
        assertNull(notification(123));
        host.app.startService(new Intent(host.app, OnOffService.class));
        host.runFor(Duration.ofMillis(600));
        assertFalse(host.prefs().getBoolean("dousatyuu", true));
        assertNull(notification(123));
        // Pattern 2 needs the permission, so the switch asks for it again.
        host.prefs().edit().putInt("notifi_pattern", 2).commit();
        activity.findViewById(R.id.dousa_switch).performClick();
        assertTrue(nextActivity().getBooleanExtra("notification", false));

        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission granted, turning on draws the toggle as onoff_on, and turning off
        // under pattern 2 cancels notification 123.
        activity.findViewById(R.id.dousa_switch).performClick();
        host.runFor(Duration.ofMillis(600));
        assertEquals(R.mipmap.onoff_on, image(shade().findViewById(R.id.img_view1)));
        activity.findViewById(R.id.dousa_switch).performClick();
        host.runFor(Duration.ofMillis(600));
        assertNull(notification(123));

        // Under pattern 1 notification 123 stays after the filter is turned off, now showing
        // onoff_off.
        host.prefs().edit().putInt("notifi_pattern", 1).commit();
        activity.findViewById(R.id.dousa_switch).performClick();
        host.runFor(Duration.ofMillis(600));
        activity.findViewById(R.id.dousa_switch).performClick();
        host.runFor(Duration.ofMillis(600));
        assertFalse(host.prefs().getBoolean("dousatyuu", true));
        assertEquals(R.mipmap.onoff_off, image(shade().findViewById(R.id.img_view1)));
    }

    @Test
    public void opacityStepsStayWithinTheirRangeAndKeepTheOffState() throws Exception {
        // Two steps of 5 from 98: the first clamps 103 to 100 and the second stays at 100; with
        // dousatyuu false only the notification is redrawn, and FilterService is not started.
        host.prefs().edit().putBoolean("dousatyuu", false).putInt("filter_opacity", 98).commit();
        host.app.startService(new Intent(host.app, UpService.class));
        host.app.startService(new Intent(host.app, UpService.class));
        host.run();
        assertEquals(100, host.prefs().getInt("filter_opacity", 0));
        assertEquals("100%", text(shade().findViewById(R.id.view5_text)));
        assertEquals(R.mipmap.onoff_off, image(shade().findViewById(R.id.img_view1)));
        assertFalse(host.isRunning(FilterService.class));

        // One step down from 3 gives -2, which clamps to 0.
        host.prefs().edit().putInt("filter_opacity", 3).commit();
        host.app.startService(new Intent(host.app, DownService.class));
        host.run();
        assertEquals(0, host.prefs().getInt("filter_opacity", -1));
        assertEquals("0%", text(shade().findViewById(R.id.view5_text)));
    }

    @Test
    public void withoutTheServiceTheTileNotificationAndWidgetOnlyOpenTheMainScreen() throws Exception {
        // The accessibility service is never enabled in this test, so OnOffService and the
        // widget-touch action only start MainActivity and leave the filter off.
        host.prefs().edit().putBoolean("dousatyuu", false).commit();
        host.app.startService(new Intent(host.app, OnOffService.class));
        host.run();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        host.app.startService(new Intent("jp.gartenia.android.bluelightfilterpro.intent.ACTION_WIDGET_TOUCH").setClass(host.app, WidgetService.class));
        host.run();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertFalse(host.prefs().getBoolean("dousatyuu", true));
        assertFalse(host.isRunning(FilterService.class));
    }
}
