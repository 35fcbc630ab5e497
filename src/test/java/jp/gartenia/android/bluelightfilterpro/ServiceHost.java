package jp.gartenia.android.bluelightfilterpro;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests: runs the services the app starts (one instance per class,
 * as the system keeps them), stops those it stops, and reports the running ones through
 * ActivityManager, where the app looks for them. As a rule it ends them with the test, as the
 * system ends the app's process, so no poll thread of one test posts into the next.
 */
final class ServiceHost extends ExternalResource {
    /**
     * This is the flattened "package/class" form in which ENABLED_ACCESSIBILITY_SERVICES lists
     * services.
     */
    static final String ACCESS = "jp.gartenia.android.bluelightfilterpro/jp.gartenia.android.bluelightfilterpro.Access";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The map is keyed by class name, one entry per running class; insertion order fixes the order
     * of the RunningServiceInfo list and of after().
     */
    final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();

    SharedPreferences prefs() {
        return app.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
    }

    /** Turns this app's accessibility service on in Settings.Secure, as the user does in settings. */
    void enableAccessibility() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, ACCESS);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Carries out every start and stop asked for so far, and those they ask for in turn. */
    void run() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        // The loop repeats until a whole pass finds no stop and no start, since services started
        // here may start or stop others.
        for (boolean busy = true; busy; ) {
            busy = false;
            // All pending stops are handled before the next start, so a stop queued earlier does
            // not hit a service started later.
            for (Intent stop; (stop = shadow.getNextStoppedService()) != null; busy = true) {
                stop(componentOf(stop));
            }
            // Only one start is handled per pass, with a main-looper idle between starts, so work
            // posted by one service runs before the next starts.
            Intent start = shadow.getNextStartedService();
            if (start != null) {
                busy = true;
                String name = componentOf(start);
                ServiceController<? extends Service> controller = running.get(name);
                // A second start of a running class reuses its instance and only delivers
                // onStartCommand again, as the system does.
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create();
                    running.put(name, controller);
                }
                // The shadow is taken before the start, because the catch below may drop the
                // controller.
                Object shadowService = Shadow.extract(controller.get());
                try {
                    // Every start gets flags 0 and start id 1.
                    controller.withIntent(start).startCommand(0, 1);
                } catch (ClassCastException e) {
                    // Robolectric's TileService shadow is no ShadowService, so the tile's stopSelf()
                    // at the end of its start throws there (and so would destroy()); anything else is
                    // the app's own fault.
                    if (shadowService instanceof ShadowService) {
                        throw e;
                    }
                    // The tile service counts as not running once its start has ended.
                    running.remove(name);
                }
                // A service that called stopSelf() during its start is destroyed in the same pass.
                if (shadowService instanceof ShadowService && ((ShadowService) shadowService).isStoppedBySelf()) {
                    stop(name);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The list is rebuilt from scratch, so stopped services vanish from ActivityManager's
        // report.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    /** Lets the clock run (posted fades and delays), then carries out what they started. */
    void runFor(Duration duration) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        run();
    }

    boolean isRunning(Class<? extends Service> type) {
        return running.containsKey(type.getName());
    }

    private String componentOf(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        // An implicit intent is resolved through the manifest; if nothing matches, resolveService
        // returns null and this throws.
        return app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
    }

    @Override
    protected void after() {
        for (String name : new ArrayList<>(running.keySet())) {
            // The tile service is skipped, because destroy() would throw the same
            // ClassCastException as in run().
            if (Shadow.extract(running.get(name).get()) instanceof ShadowService) {
                stop(name);
            }
        }
    }

    private void stop(String name) {
        // Stopping a class that is not running does nothing.
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }
}
