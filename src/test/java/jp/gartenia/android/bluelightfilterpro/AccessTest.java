/*
 * Robolectric tests of the accessibility overlay that Access lays as the filter: the main switch,
 * the colour dialog's slider and per-app window events must each leave exactly one overlay view
 * with the right colour and alpha, or none. Each test acts through MainActivity or calls
 * Access.onAccessibilityEvent directly, then advances ServiceHost, mostly by 600 ms, which
 * outlasts Access's 500 ms fade. Assertions read the views held by the WindowManager shadow, the
 * host's preferences and which services the host reports as running.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccessTest {
    @Rule
    public final ServiceHost host = new ServiceHost();
    MainActivity activity;

    @Before
    public void openMainScreenWithAccessibilityOn() {
        // Both are granted before the activity is built, so the switch turns the filter on at once
        // instead of opening the permission screen the way it does in ControlsTest.
        host.enableAccessibility();
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The windows laid as accessibility overlays, beside the activity's own. */
    List<View> overlays() {
        WindowManager windowManager = (WindowManager) host.get(Access.class).getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        // The shadow returns every view added through this window manager; Access adds its filter
        // as TYPE_ACCESSIBILITY_OVERLAY, so the type alone is enough to pick it out.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    @Test
    public void mainSwitchLaysTheFilterInItsColourAndOpacityAndTakesItAway() throws Exception {
        // Access maps filter_num 3 to FILTER_COLORS[2], which is filter_color3, and filter_opacity
        // 40 to 40 / 100f, an alpha of 0.4.
        host.prefs().edit().putInt("filter_num", 3).putInt("filter_opacity", 40).commit();
        activity.findViewById(R.id.dousa_switch).performClick();
        // 600 ms outlasts the 500 ms fade-in, so the alpha has reached its target and
        // filter_animation_tyuu has been cleared again.
        host.runFor(Duration.ofMillis(600));

        assertTrue(host.isRunning(FilterService.class));
        List<View> overlays = overlays();
        assertEquals(1, overlays.size());
        View filter = overlays.get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) filter.getLayoutParams();
        // Only these two flags are masked, because FLAG_LAYOUT_IN_SCREEN and, for the navigation
        // area, FLAG_LAYOUT_NO_LIMITS may be set as well.
        int untouchable = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        assertEquals(untouchable, params.flags & untouchable);
        assertEquals(activity.getColor(R.color.filter_color3), ((ColorDrawable) filter.getBackground()).getColor());
        assertEquals(0.4f, filter.getAlpha(), 0.001f);
        assertFalse(host.prefs().getBoolean("filter_animation_tyuu", true));

        // The second tap clears dousatyuu; Access fades the view out, removes it and then stops
        // FilterService, so both checks depend on the 600 ms run.
        activity.findViewById(R.id.dousa_switch).performClick();
        host.runFor(Duration.ofMillis(600));
        assertTrue(overlays().isEmpty());
        assertFalse(host.isRunning(FilterService.class));
    }

    @Test
    public void sliderRedrawsAtTheNewOpacityWithoutASecondView() throws Exception {
        activity.findViewById(R.id.dousa_switch).performClick();
        host.runFor(Duration.ofMillis(600));
        // Kept so the test can show the redraw reuses this same view.
        View filter = overlays().get(0);

        activity.findViewById(R.id.img1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Idling commits the dialog fragment so it can be found by its tag; setting its slider to
        // 75 fires the slider's listener as a drag would.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((SeekBar) dialog.getDialog().findViewById(R.id.slider)).setProgress(75);
        // A plain run with no added time is enough here, so the new opacity is applied directly
        // rather than faded in.
        host.run();

        // Access builds a view only while filterView is null, so a redraw changes the existing
        // overlay instead of adding a second one.
        assertEquals(1, overlays().size());
        assertEquals(filter, overlays().get(0));
        assertEquals(0.75f, filter.getAlpha(), 0.001f);
    }

    @Test
    public void perAppRuleTurnsTheFilterOnForItsAppAndBackOffOnLeaving() throws Exception {
        // Each app gets an activity named <package>.Main, because Access drops window events whose
        // component does not resolve to an activity.
        installApp("com.example.reader");
        installApp("com.example.mail");
        // Mode 1 for the reader means the filter goes on while it is in front; mail has no entry
        // and reads as 0, so entering it can only end the switch.
        host.prefs().edit().putBoolean("app_betsu", true).putInt("com.example.reader", 1).commit();
        // Access is created directly and put in the host's running map so host.get finds it, since
        // no binding happens in this test.
        host.running.put(Access.class.getName(), Robolectric.buildService(Access.class).create());

        // Filter off and mode 1: Access stores app_betsu_jikkoutyuu, the earlier off state and the
        // reader's package, then starts OnOffService, which turns the filter on.
        windowEvent("com.example.reader");
        host.runFor(Duration.ofMillis(600));
        assertTrue(host.prefs().getBoolean("dousatyuu", false));
        assertEquals(1, overlays().size());

        // Mail differs from the stored package, so the switch ends; the filter is on but was off
        // before it, so OnOffService toggles it back off.
        windowEvent("com.example.mail");
        host.runFor(Duration.ofMillis(600));
        assertFalse(host.prefs().getBoolean("dousatyuu", true));
        assertTrue(overlays().isEmpty());
    }

    void installApp(String packageName) {
        shadowOf(host.app.getPackageManager()).addOrUpdateActivity(activityInfo(packageName));
    }

    static ActivityInfo activityInfo(String packageName) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = packageName;
        info.name = packageName + ".Main";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        return info;
    }

    void windowEvent(String packageName) {
        // Window-state changes are the only event type Access acts on.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        // Matches the name given in activityInfo, so the activity lookup in Access succeeds.
        event.setClassName(packageName + ".Main");
        host.get(Access.class).onAccessibilityEvent(event);
    }
}
