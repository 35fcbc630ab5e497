/*
 * Polls usage events every 700 ms for the app most recently moved to the foreground. When that
 * package changes, it starts or stops FilterService according to an integer stored under the
 * package name in the "app" SharedPreferences. onStartCommand loads the preferences, registers a
 * ScreenReceiver for screen on and off, and starts the timer; then it either shows a minimal
 * foreground notification or stops itself, depending on "detect_by_accessibility". startMonitoring
 * and stopMonitoring are the ScreenListener callbacks that schedule or cancel the timer. State is
 * shared with other components through preference flags that each tick both reads and writes, and
 * every filter change also starts NotifiService, WidgetService and, from API 24,
 * QuickSettingTileService.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import screen.ScreenReceiver;
import screen.ScreenListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DetectService extends Service implements ScreenListener {

    /**
     * Stored setting for the current foreground package: 1 turns the filter on, 2 turns it off,
     * and any other value leaves it alone.
     */
    int watchedState = 0;
    Intent settingsIntent;
    PendingIntent settingsPendingIntent;
    /**
     * Stays null until the first changing tick resolves the home app. On that first tick the home
     * check therefore throws inside its own try and is skipped.
     */
    String homePackage = null;
    private final IBinder binder = new LocalBinder();
    NotificationManager notificationManager;
    String channelId = "my_channel_id_0111111";
    NotificationCompat.Builder notificationBuilder;
    Handler handler;
    Timer timer;
    /**
     * Because lastPackage starts as "test", the first detected package always counts as a change
     * and is processed.
     */
    String currentPackage = "test";
    String lastPackage = "test";
    String watchedPackage = "test";
    /**
     * Set in onStartCommand. Every tick dereferences it, so the timer must not run before
     * onStartCommand.
     */
    private SharedPreferences prefs = null;
    ScreenReceiver screenReceiver;

    /**
     * Scans the running services for FilterService by full class name and reports whether it was
     * found. Any failure while querying counts as not running.
     */
    private boolean isFilterServiceRunning() {

        boolean gamennensyou = false;

        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);

                for (ActivityManager.RunningServiceInfo info : list) {
                    // The name is built from getPackageName(), so FilterService is found only when
                    // the application id equals its Java package.
                    if (info.service.getClassName().equals(getPackageName() + ".FilterService")) {
                        gamennensyou = true;
                        break;
                    }
                }
            }
        }
        catch (Exception e){
            e.getStackTrace();
            return false;
        }
        return gamennensyou;
    }

    @Override
    public void startMonitoring() {
        try {
            if (timer == null) {
                scheduleDetection();
            }
        }
        catch (Exception e){
            e.getStackTrace();
        }
    }

    @Override
    public void stopMonitoring() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        catch (Exception e){
            e.getStackTrace();
        }
    }

    /**
     * The Handler is created on the calling thread, which needs a Looper. The TimerTask runs on
     * the Timer's own thread and posts each tick to that Handler, so all preference and service
     * work happens on the caller's looper.
     */
    public void scheduleDetection() {

        try {
            handler = new Handler();
            timer = new Timer();
            // The first tick runs immediately, then one runs every 700 ms.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 実行したい処理
                    // UIスレッドは処理の実体をhandler.postすればOK
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // With "app_betsu" false the tick returns before touching
                                // lastPackage. Once the flag is turned on, the next tick treats
                                // the current app as a change if it differs from the last one
                                // seen.
                                if (!prefs.getBoolean("app_betsu", false)) {
                                    return;
                                }


                                // Only package changes go further. For foreground A, A, B, just
                                // the third tick proceeds, because getForegroundApp returns
                                // lastPackage when it finds no event.
                                currentPackage = getForegroundApp();
                                if (currentPackage.equals(lastPackage)) {
                                    return;
                                }
                                watchedPackage = currentPackage;
                                lastPackage = currentPackage;

                                try {

                                    // Sets "home_hyoujityuu" to whether either package name
                                    // contains the other, e.g. home "a.b.launcher" with foreground
                                    // "a.b.launcher". It is skipped when home resolution failed
                                    // ("homeapp").
                                    if (!homePackage.equals("homeapp")) {
                                        if (watchedPackage.contains(homePackage) || homePackage.contains(watchedPackage)) {
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putBoolean("home_hyoujityuu", true);
                                            editor.apply();
                                        } else {
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putBoolean("home_hyoujityuu", false);
                                            editor.apply();
                                        }

                                    }
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }


                                // With "app_betsu_jikkoutyuu" false, no per-app change is in
                                // effect, so the new package's own stored value decides.
                                // Otherwise, leaving the package recorded in
                                // "app_betsu_dousa_package" restores the state kept in
                                // "app_betsu_jikkoumae_dousatyuu".
                                if (!prefs.getBoolean("app_betsu_jikkoutyuu", false)) {

                                    // Packages with no stored value are ignored and leave the
                                    // filter unchanged.
                                    if (prefs.contains(watchedPackage)) {
                                        watchedState = prefs.getInt(watchedPackage, 0);
                                        // The filter starts only if it is not already running, and
                                        // stops in the watchedState == 2 branch below only if it is.
                                        // Repeat visits therefore never restart the animation.
                                        if (watchedState == 1 && !isFilterServiceRunning()) {

                                            // Marks a per-app change as in effect and records
                                            // which package caused it, so a later tick on another
                                            // package can detect that it was left.
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putBoolean("dousatyuu", true);
                                            editor.putBoolean("app_betsu_jikkoutyuu", true);
                                            editor.putBoolean("filter_animation_tyuu", true);
                                            editor.putString("app_betsu_dousa_package", watchedPackage);
                                            editor.apply();

                                            // "notifi_pattern" defaults to 1. Patterns 1 and 2
                                            // update NotifiService with filter_on true; on turning
                                            // off, pattern 1 sends filter_on false, while patterns
                                            // 2 and 3 stop NotifiService instead.
                                            if (prefs.getInt("notifi_pattern", 1) == 1 || prefs.getInt("notifi_pattern", 1) == 2) {
                                                try {
                                                    Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                                                    intent.putExtra("filter_on", true);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startService(intent);
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }
                                            }

                                            try {
                                                // in_animation asks FilterService to start with its
                                                // entry animation. The 600 ms reset below then
                                                // clears the animation flag.
                                                Intent intent = new Intent(getApplicationContext(), FilterService.class);
                                                intent.putExtra("in_animation", true);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startService(intent);
                                            } catch (Exception e) {
                                                e.getStackTrace();
                                            }

                                            // Clears "filter_animation_tyuu" 600 ms later on this
                                            // same looper, so the flag is normally false again
                                            // before the next 700 ms tick.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    editor.putBoolean("filter_animation_tyuu", false);
                                                    editor.apply();
                                                }
                                            }, 600);


                                            try {
                                                // WidgetService is started after every filter change
                                                // in this method.
                                                startService(new Intent(getApplicationContext(), WidgetService.class));
                                            } catch (Exception e) {
                                                e.getStackTrace();
                                            }

                                            try {
                                                // QuickSettingTileService is started only from API
                                                // 24, where quick settings tiles exist.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    startService(new Intent(getApplicationContext(), QuickSettingTileService.class));
                                                }
                                            } catch (Exception e) {
                                                e.getStackTrace();
                                            }


                                        }

                                        // Turning off also sets "app_betsu_jikkoutyuu" true, so
                                        // leaving this package later can switch the filter back on
                                        // if "app_betsu_jikkoumae_dousatyuu" is true.
                                        if (watchedState == 2 && isFilterServiceRunning()) {

                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putBoolean("dousatyuu", false);
                                            editor.putBoolean("app_betsu_jikkoutyuu", true);
                                            editor.putBoolean("filter_animation_tyuu", true);
                                            editor.putString("app_betsu_dousa_package", watchedPackage);
                                            editor.apply();

                                            if (prefs.getInt("notifi_pattern", 1) == 1) {
                                                try {
                                                    Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                                                    intent.putExtra("filter_on", false);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startService(intent);
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }
                                            }

                                            // Patterns 2 and 3 remove the notification when the
                                            // filter goes off, instead of showing an off state.
                                            if (prefs.getInt("notifi_pattern", 1) == 3 || prefs.getInt("notifi_pattern", 1) == 2) {
                                                try {
                                                    stopService(new Intent(getApplicationContext(), NotifiService.class));
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }
                                            }


                                            try {
                                                Intent intent = new Intent(getApplicationContext(), FilterService.class);
                                                // out_animation asks FilterService to play its exit
                                                // animation rather than the entry one.
                                                intent.putExtra("out_animation", true);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startService(intent);
                                            } catch (Exception e) {
                                                e.getStackTrace();
                                            }

                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    editor.putBoolean("filter_animation_tyuu", false);
                                                    editor.apply();
                                                }
                                            }, 600);


                                            try {
                                                startService(new Intent(getApplicationContext(), WidgetService.class));
                                            } catch (Exception e) {
                                                e.getStackTrace();
                                            }

                                            try {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    startService(new Intent(getApplicationContext(), QuickSettingTileService.class));
                                                }
                                            } catch (Exception e) {
                                                e.getStackTrace();
                                            }

                                        }

                                    }

                                } else {
                                    // False means the filter was off before the per-app change, so
                                    // leaving the package stops it. For example, the filter is off
                                    // at home, P has value 1 and turns it on, then Q appears: Q
                                    // differs from P, so the filter stops. Q's own value is
                                    // applied only on a later package change.
                                    if (!prefs.getBoolean("app_betsu_jikkoumae_dousatyuu", false)) {

                                        // Staying in the same package leaves the per-app change in
                                        // effect. The default "test" only matters if no package
                                        // was recorded.
                                        if (!watchedPackage.equals(prefs.getString("app_betsu_dousa_package", "test"))) {

                                            if (isFilterServiceRunning()) {

                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean("dousatyuu", false);
                                                editor.putBoolean("filter_animation_tyuu", true);
                                                // Clearing the flag ends per-app mode, so the next
                                                // package change is judged by that package's own
                                                // stored value again.
                                                editor.putBoolean("app_betsu_jikkoutyuu", false);
                                                editor.apply();

                                                if (prefs.getInt("notifi_pattern", 1) == 1) {
                                                    try {
                                                        Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                                                        intent.putExtra("filter_on", false);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startService(intent);
                                                    } catch (Exception e) {
                                                        e.getStackTrace();
                                                    }
                                                }
                                                if (prefs.getInt("notifi_pattern", 1) == 3 || prefs.getInt("notifi_pattern", 1) == 2) {
                                                    try {
                                                        stopService(new Intent(getApplicationContext(), NotifiService.class));
                                                    } catch (Exception e) {
                                                        e.getStackTrace();
                                                    }
                                                }

                                                try {
                                                    Intent intent = new Intent(getApplicationContext(), FilterService.class);
                                                    intent.putExtra("out_animation", true);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startService(intent);
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }

                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putBoolean("filter_animation_tyuu", false);
                                                        editor.apply();
                                                    }
                                                }, 600);


                                                try {
                                                    startService(new Intent(getApplicationContext(), WidgetService.class));
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }

                                                try {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        startService(new Intent(getApplicationContext(), QuickSettingTileService.class));
                                                    }
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }

                                            }

                                        }
                                    } else {


                                        // True means the filter was running before the per-app
                                        // change, so leaving the package turns it back on if it is
                                        // not running.
                                        if (!watchedPackage.equals(prefs.getString("app_betsu_dousa_package", "test"))) {

                                            if (!isFilterServiceRunning()) {

                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean("dousatyuu", true);
                                                editor.putBoolean("filter_animation_tyuu", true);
                                                // Per-app mode ends here as well, even though the
                                                // filter is switched on rather than off.
                                                editor.putBoolean("app_betsu_jikkoutyuu", false);
                                                editor.apply();
                                                if (prefs.getInt("notifi_pattern", 1) == 1 || prefs.getInt("notifi_pattern", 1) == 2) {
                                                    try {
                                                        Intent intent = new Intent(getApplicationContext(), NotifiService.class);
                                                        intent.putExtra("filter_on", true);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startService(intent);
                                                    } catch (Exception e) {
                                                        e.getStackTrace();
                                                    }
                                                }


                                                try {
                                                    Intent intent = new Intent(getApplicationContext(), FilterService.class);
                                                    intent.putExtra("in_animation", true);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startService(intent);
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }

                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putBoolean("filter_animation_tyuu", false);
                                                        editor.apply();
                                                    }
                                                }, 600);

                                                try {
                                                    startService(new Intent(getApplicationContext(), WidgetService.class));
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }

                                                try {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        startService(new Intent(getApplicationContext(), QuickSettingTileService.class));
                                                    }
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }


                                            }

                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                                return;
                            }


                            try {
                                // Resolves the default home activity on every changing tick, so a
                                // change of launcher is picked up. A failed resolution falls back
                                // to "homeapp".
                                PackageManager pm = getPackageManager();  // パッケージマネージャを取得
                                Intent intent = new Intent(Intent.ACTION_MAIN); // ホームアプリをリクエストした状態でインテントを投げてあげる
                                intent.addCategory(Intent.CATEGORY_HOME);
                                ResolveInfo r = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                homePackage = r.activityInfo.packageName;
                            }
                            catch (Exception e){
                                homePackage = "homeapp";
                                e.getStackTrace();
                            }

                            // A resolved activity with no package name is treated like a failed
                            // resolution.
                            if (homePackage == null) {
                                homePackage = "homeapp";
                            }

                            try {
                                SharedPreferences.Editor editor = prefs.edit();
                                if (!homePackage.equals("homeapp")) {

                                    // The same mutual containment test as the "home_hyoujityuu"
                                    // check. On the home screen, per-app mode ends and the current
                                    // "dousatyuu" is saved as the state that leaving a package
                                    // restores.
                                    if (watchedPackage.indexOf(homePackage) != -1 || homePackage.indexOf(watchedPackage) != -1) {
                                        editor.putBoolean("app_betsu_jikkoutyuu", false);
                                        if (prefs.getBoolean("dousatyuu", false)) {

                                            editor.putBoolean("app_betsu_jikkoumae_dousatyuu", true);

                                        } else {
                                            editor.putBoolean("app_betsu_jikkoumae_dousatyuu", false);
                                        }
                                    }
                                }
                                // When the home app cannot be resolved, the before-state is taken
                                // from "dousatyuu" on every changing tick instead of only on the
                                // home screen.
                                if (homePackage.equals("homeapp")) {

                                    if (prefs.getBoolean("dousatyuu", false)) {

                                        editor.putBoolean("app_betsu_jikkoumae_dousatyuu", true);

                                    } else {
                                        editor.putBoolean("app_betsu_jikkoumae_dousatyuu", false);
                                    }
                                }
                                editor.apply();
                            }
                            catch (Exception e){
                                e.getStackTrace();
                            }

                        }
                    });
                }
            }, 0, 700);
        }
        catch (Exception e){
            e.getStackTrace();
        }
    }
    /**
     * Reads the usage events of the last 10 seconds and keeps the package of the last
     * MOVE_TO_FOREGROUND event. If A came forward 8 s ago and B 2 s ago, it returns B. With no
     * such event it returns lastPackage, which the tick treats as no change.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getForegroundApp() {
        String currentApp = null;
        UsageStatsManager usm = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(time - 1000*10, time);
        if (events != null) {
            while (events.hasNextEvent()) {

                try {
                    // A fresh Event is filled for each step; events that fail to read are skipped.
                    UsageEvents.Event evt = new UsageEvents.Event();
                    events.getNextEvent(evt);
                    if (evt.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        String foregroundApp = evt.getPackageName();
                        currentApp = foregroundApp;
                    }
                }
                catch (Exception e){
                    e.getStackTrace();
                }
            }
        }
        if (currentApp == null) {
            currentApp = lastPackage;
        }
        return currentApp;
    }

    /**
     * Builds a minimal, silent notification and makes this a foreground service with it. From
     * Android O it first creates the channel and adds a title, text and a tap action that opens
     * NotifiSettingActivity100.
     */
    public void showForegroundNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN, with lights, vibration and badge all disabled, keeps the channel as
            // quiet as possible.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.ff2), NotificationManager.IMPORTANCE_MIN);

            notificationChannel.setDescription(getString(R.string.ff3));
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);

            notificationManager.createNotificationChannel(notificationChannel);

        }

        try {
            // Drops the previous builder and intents so each call builds the notification from
            // scratch.
            notificationBuilder = null;
            settingsIntent = null;
            settingsPendingIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }

        notificationBuilder = new NotificationCompat.Builder(this, channelId);


        notificationBuilder.setWhen(0L);
        notificationBuilder.setSmallIcon(R.drawable.small_button_icon);

        notificationBuilder.setPriority(Notification.PRIORITY_MIN);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setContentTitle(getString(R.string.ff4));
            notificationBuilder.setContentText(getString(R.string.ff5));
            settingsIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);

            // FLAG_MUTABLE is one of the two mutability flags that Android 12 and later require on
            // a PendingIntent.
            settingsPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, settingsIntent, PendingIntent.FLAG_MUTABLE);
            notificationBuilder.setContentIntent(settingsPendingIntent);
        }

        Notification notification = notificationBuilder.build();
        // The fixed id 999 means repeated calls replace the same notification rather than adding
        // new ones.
        startForeground(999, notification);
    }




    /**
     * Returned from onBind but declares no members of its own.
     */
    public class LocalBinder extends Binder {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, for later clients.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        catch (Exception e){
            e .getStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Preferences are loaded on every start, before the timer is scheduled, because each tick
        // reads them.
        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

        try {
            if (screenReceiver == null) {
                // One receiver is registered twice, once for screen on and once for screen off,
                // and only on the first start.
                screenReceiver = new ScreenReceiver(DetectService.this);
                registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
                registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        // Polling starts here unless a timer already runs, as in startMonitoring.
        if (timer == null) {
            scheduleDetection();
        }
        // With the default true, the service stops itself. onDestroy then cancels the timer just
        // scheduled, unless a client is still bound.
        if (!prefs.getBoolean("detect_by_accessibility", true)) {
            showForegroundNotification();
        } else {
            stopSelf();
        }

        // START_STICKY asks the system to restart the service after it is killed; the restart
        // intent may be null, which this method never reads.
        return START_STICKY;
    }


}
