package jp.gartenia.android.bluelightfilterpro;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.content.ContextCompat;

/**
 * Lays the filter over the screen as an accessibility overlay each time FilterService starts it,
 * and applies the per-app rules on window-state changes when detection is by accessibility.
 */
public class Access extends AccessibilityService {

    /** Colours for "filter_num" 1 to 8, the same ones the colour dialog shows. */
    private static final int[] FILTER_COLORS = {R.color.filter_color1, R.color.filter_color2, R.color.filter_color3, R.color.filter_color4,
            R.color.filter_color5, R.color.filter_color6, R.color.filter_color7, R.color.filter_color8};
    /** Kept under the 600 ms the callers hold "filter_animation_tyuu". */
    private static final long FADE_MS = 500;

    /**
     * Null while no overlay is attached. It is set only after addView returns and cleared only in
     * removeFilter.
     */
    View filterView;
    /**
     * A repeat of this package is ignored, so the rules run once per switch of app.
     */
    String lastPackage = "test";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            SharedPreferences prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            // An opacity change never fades, so the slider's new alpha shows at once.
            boolean fade = prefs.getBoolean("filter_animation", true) && !intent.getBooleanExtra("opacity_change", false)
                    && (intent.getBooleanExtra("in_animation", false) || intent.getBooleanExtra("out_animation", false));
            // The stored state decides on or off, not the order in which the starts arrive.
            if (prefs.getBoolean("dousatyuu", false)) {
                showFilter(prefs, fade);
            } else {
                hideFilter(fade);
                // Callers read a running FilterService as "the filter is on".
                stopService(new Intent(getApplicationContext(), FilterService.class));
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // The service is not restarted with a null intent, which the code above would read.
        return START_NOT_STICKY;
    }

    private void showFilter(SharedPreferences prefs, boolean fade) {
        // The one view is reused, so repeated starts only recolour it and never add a second
        // overlay.
        if (filterView == null) {
            View view = new View(this);
            // Starts transparent so that a fade-in rises from 0.
            view.setAlpha(0f);
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(view, filterParams(prefs));
            filterView = view;
        }
        // For example, 35 gives alpha 0.35 and the default 20 gives 0.2.
        float opacity = prefs.getInt("filter_opacity", 20) / 100f;
        // filter_num runs 1 to 8 and the array from 0.
        filterView.setBackgroundColor(ContextCompat.getColor(this, FILTER_COLORS[prefs.getInt("filter_num", 1) - 1]));
        // Cancelling stops a fade-out's end action, so a view shown again is not removed.
        filterView.animate().cancel();
        if (fade) {
            filterView.animate().alpha(opacity).setDuration(FADE_MS);
        } else {
            filterView.setAlpha(opacity);
        }
    }

    private void hideFilter(boolean fade) {
        // An off request before any on finds nothing to remove.
        if (filterView == null) {
            return;
        }
        // Cancelling also drops a pending removal from an earlier fade-out.
        filterView.animate().cancel();
        if (fade) {
            // The end action runs only if the fade finishes, and filterView stays set until then.
            filterView.animate().alpha(0f).setDuration(FADE_MS).withEndAction(this::removeFilter);
        } else {
            removeFilter();
        }
    }

    /**
     * Only called with filterView set.
     */
    private void removeFilter() {
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(filterView);
        filterView = null;
    }

    private WindowManager.LayoutParams filterParams(SharedPreferences prefs) {
        // FLAG_NOT_TOUCHABLE passes touches through to the apps beneath.
        int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = WindowManager.LayoutParams.MATCH_PARENT;
        int portraitWidth = prefs.getInt("metrics_width2", 0);
        int portraitHeight = prefs.getInt("metrics_height2", 0);
        // MATCH_PARENT stops at the navigation bar. To cover it, the view is made larger than the
        // screen by the bar's size and, being centred, spills past whichever edge holds the bar.
        if (prefs.getBoolean("navigation_area", true) && portraitWidth > 0 && portraitHeight > 0) {
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            int navigation = prefs.getInt("navigation_size2", 0);
            // The stored sizes are portrait ones, swapped in landscape. For example, 1080x2280
            // with a 126 bar gives 1206x2406 in portrait and 2406x1206 in landscape.
            width = (landscape ? portraitHeight : portraitWidth) + navigation;
            height = (landscape ? portraitWidth : portraitHeight) + navigation;
            // This lets the window reach past the screen edges.
            flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
        // This window type needs no overlay permission but can only be added from the connected
        // accessibility service.
        return new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, flags, PixelFormat.TRANSLUCENT);
    }

    /**
     * The per-app rules of DetectService, on the same preferences, with OnOffService doing the
     * toggle. A stored 1 turns the filter on and 2 turns it off while that app is in front.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            SharedPreferences prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            // DetectService handles the rules when detection is not by accessibility.
            if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                    || !prefs.getBoolean("app_betsu", false) || !prefs.getBoolean("detect_by_accessibility", true)) {
                return;
            }
            String packageName = event.getPackageName().toString();
            // Only an activity counts as the app in front, as in DetectService's usage events;
            // keyboards and system panels throw here and are ignored.
            getPackageManager().getActivityInfo(new ComponentName(packageName, event.getClassName().toString()), 0);
            // Later events from the same app are dropped, so a rule acts once, on entering the
            // app.
            if (packageName.equals(lastPackage)) {
                return;
            }
            // Set only after the activity check, so a keyboard over an app does not make a return
            // to it look new.
            lastPackage = packageName;

            ResolveInfo home = getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
            // If no home activity resolves, atHome stays false.
            boolean atHome = home != null && packageName.equals(home.activityInfo.packageName);
            boolean on = prefs.getBoolean("dousatyuu", false);
            boolean toggle = false;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("home_hyoujityuu", atHome);
            // Only one switch runs at a time. Entering another app during a switch ends it without
            // applying that app's own rule.
            if (!prefs.getBoolean("app_betsu_jikkoutyuu", false)) {
                // A package without a stored mode reads 0: no rule.
                int mode = prefs.getInt(packageName, 0);
                // A switch starts only if the filter is not already in the wanted state. Mode 1
                // with the filter already on does nothing.
                toggle = (mode == 1 && !on) || (mode == 2 && on);
                if (toggle) {
                    editor.putBoolean("app_betsu_jikkoutyuu", true);
                    // This is the state to restore when the app is left.
                    editor.putBoolean("app_betsu_jikkoumae_dousatyuu", on);
                    editor.putString("app_betsu_dousa_package", packageName);
                }
            } else if (!packageName.equals(prefs.getString("app_betsu_dousa_package", "test"))) {
                // Leaving the app ends the switch and restores the state from before it.
                editor.putBoolean("app_betsu_jikkoutyuu", false);
                // Toggles back only if the state now differs from the saved one.
                toggle = on != prefs.getBoolean("app_betsu_jikkoumae_dousatyuu", false);
            }
            // The home screen ends any switch and its state becomes the one to return to.
            if (atHome) {
                editor.putBoolean("app_betsu_jikkoutyuu", false);
                // on != toggle is the state once OnOffService has flipped. For example, on true
                // with toggle true saves false.
                editor.putBoolean("app_betsu_jikkoumae_dousatyuu", on != toggle);
            }
            // Written before OnOffService runs, as it reads "home_hyoujityuu".
            editor.apply();
            if (toggle) {
                // Only OnOffService flips the filter; this method never touches the overlay.
                startService(new Intent(getApplicationContext(), OnOffService.class));
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The overlay's window token goes with the binding.
        hideFilter(false);
        return super.onUnbind(intent);
    }
}
