/*
 * Waits while the user visits system screens to grant one permission or setting, then brings
 * MP_PermissionActivity back once the check passes. onStartCommand copies boolean extras into
 * check flags and calls startPolling. startPolling runs a java.util.Timer whose background thread
 * posts checkPermissions to a Handler. The first flag found true, in a fixed order, decides which
 * PermissionChecker test runs. On success the timer is cancelled and the activity is started. From
 * onCreate on Android O and later the service runs in the foreground, and onDestroy cancels any
 * timer still left.
 */
package jp.gartenia.android.lib_mypermission;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import permissions2.PermissionChecker;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MP_PermissionAutobackService extends Service {
    /**
     * Static, so every instance shares it. This class only ever clears it, on a successful check.
     */
    static boolean launched = false;
    /**
     * Created in startPolling on the calling thread, the main thread when reached from
     * onStartCommand. Checks and startActivity therefore run there, not on the timer thread.
     */
    Handler handler;
    Timer permissionTimer;
    Context context;
    /**
     * Set from the start intent's extras. Only the first true one, in the order checkPermissions
     * tests them, is ever polled.
     */
    boolean checkNotification = false;
    boolean checkOverlay = false;
    boolean checkUsage = false;
    boolean checkSystem = false;
    boolean checkStorage = false;
    boolean checkLocation = false;
    boolean checkBluetooth = false;
    boolean checkManageStorage = false;
    boolean checkAccess = false;
    /**
     * Passed to the accessibility check. After onStartCommand it is never null, only possibly
     * empty.
     */
    String accessPackage = "";


    // Polls every 500 ms and returns to MP_PermissionActivity once the requested permission is granted.
    public void startPolling() {
        try {
            handler = new Handler();
            // A timer from an earlier start is cancelled, so only one polls at a time.
            if (permissionTimer != null) {
                permissionTimer.cancel();
            }
            permissionTimer = new Timer();
            // schedule(task, 0, 500) runs the first check immediately and then every 500 ms.
            permissionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread only posts; the actual check runs on the handler's thread.
                    handler.post(this::checkPermissions);
                }

                private void checkPermissions() {
                    try {
                        // The branch order sets precedence: overlay, usage, write-settings,
                        // storage, location, Bluetooth, all-files, accessibility, then
                        // notification. For example, with both usage and notification set, only
                        // usage is checked. The overlay branch waits on
                        // PermissionChecker.promptPending.
                        if (checkOverlay) {
                            if (PermissionChecker.promptPending) {
                                // Every branch shares this success path: clear launched, then
                                // cancel and drop the timer so nothing more is scheduled. Last,
                                // start MP_PermissionActivity with NEW_TASK, which a service
                                // context requires.
                                launched = false;
                                if(permissionTimer != null){
                                    permissionTimer.cancel();
                                    permissionTimer = null;
                                }
                                Intent intent = new Intent(getApplicationContext(), MP_PermissionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } else if (checkUsage) {
                            if (PermissionChecker.hasUsageStatsPermission(context)) {
                                launched = false;
                                if(permissionTimer != null){
                                    permissionTimer.cancel();
                                    permissionTimer = null;
                                }
                                Intent intent = new Intent(getApplicationContext(), MP_PermissionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } else if (checkSystem) {
                            if (PermissionChecker.canWriteSettings(context)) {
                                launched = false;
                                if(permissionTimer != null){
                                    permissionTimer.cancel();
                                    permissionTimer = null;
                                }
                                Intent intent = new Intent(getApplicationContext(), MP_PermissionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } else if (checkStorage) {
                            if (PermissionChecker.hasStoragePermission(context)) {
                                launched = false;
                                if(permissionTimer != null){
                                    permissionTimer.cancel();
                                    permissionTimer = null;
                                }
                                Intent intent = new Intent(getApplicationContext(), MP_PermissionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } else if (checkLocation) {
                            if (PermissionChecker.hasLocationPermission(context)) {
                                launched = false;
                                if(permissionTimer != null){
                                    permissionTimer.cancel();
                                    permissionTimer = null;
                                }
                                Intent intent = new Intent(getApplicationContext(), MP_PermissionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } else if (checkBluetooth) {
                            if (PermissionChecker.hasBluetoothPermission(context)) {
                                launched = false;
                                if(permissionTimer != null){
                                    permissionTimer.cancel();
                                    permissionTimer = null;
                                }
                                Intent intent = new Intent(getApplicationContext(), MP_PermissionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } else if (checkManageStorage) {
                            if (PermissionChecker.hasAllFilesAccess(context)) {
                                launched = false;
                                if(permissionTimer != null){
                                    permissionTimer.cancel();
                                    permissionTimer = null;
                                }
                                Intent intent = new Intent(getApplicationContext(), MP_PermissionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } else if (checkAccess) {
                            // accessPackage is "" when the start intent had no such extra.
                            if (PermissionChecker.isAccessibilityServiceEnabled(context, accessPackage)) {
                                launched = false;
                                if(permissionTimer != null){
                                    permissionTimer.cancel();
                                    permissionTimer = null;
                                }
                                Intent intent = new Intent(getApplicationContext(), MP_PermissionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } else if (checkNotification) {
                            if (PermissionChecker.hasNotificationPermission(context)) {
                                launched = false;
                                if(permissionTimer != null){
                                    permissionTimer.cancel();
                                    permissionTimer = null;
                                }
                                Intent intent = new Intent(getApplicationContext(), MP_PermissionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 0, 500);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification comes from PermissionChecker. Its id, 111111, differs from the 999
            // that WidgetService uses.
            startForeground(111111, PermissionChecker.buildNotification(getApplicationContext()).build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A timer already cancelled by a successful check has been set to null and is skipped
            // here.
            if(permissionTimer != null){
                permissionTimer.cancel();
                permissionTimer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        // Every start overwrites all flags, and missing extras become false. A new request
        // therefore replaces the previous one instead of adding to it.
        checkNotification = intent.getBooleanExtra("notification", false);
        checkOverlay = intent.getBooleanExtra("overlay", false);
        checkUsage = intent.getBooleanExtra("usage", false);
        checkSystem = intent.getBooleanExtra("system", false);
        checkStorage = intent.getBooleanExtra("storage", false);
        checkLocation = intent.getBooleanExtra("location", false);
        checkBluetooth = intent.getBooleanExtra("bluetooth", false);
        checkManageStorage = intent.getBooleanExtra("manage_external_storage", false);
        checkAccess = intent.getBooleanExtra("access", false);
        accessPackage = intent.getStringExtra("access_package");
        if (accessPackage == null) {
            accessPackage = "";
        }
        // Each start replaces the polling timer of an earlier start.
        startPolling();
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed unless start requests are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
