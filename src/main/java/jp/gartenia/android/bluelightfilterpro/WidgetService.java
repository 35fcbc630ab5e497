/*
 * Redraws the home-screen widget on each start command and, when the widget is tapped, flips the
 * on/off state stored as "dousatyuu". On Android O and later, onStartCommand first puts the
 * service in the foreground with a notification. It then builds RemoteViews whose image follows
 * that state and wires the tap back to this service with a custom action. toggleFilter runs only
 * when that action arrives: it rewrites the shared "app" preferences and starts or stops
 * FilterService and NotifiService to match. The updated views are then pushed to every
 * WidgetProvider instance, and the service stops itself.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class WidgetService extends Service {
    /**
     * MP_NotifiSettingActivity100 passes this same channel id string to open that channel's
     * settings page.
     */
    String channelId = "my_channel_id_0111111";
    /**
     * This custom action is set on the widget's tap PendingIntent. onStartCommand toggles only
     * when an incoming intent carries it.
     */
    private static String actionWidgetTouch = "jp.gartenia.android.bluelightfilterpro.intent.ACTION_WIDGET_TOUCH";
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    Intent settingIntent;
    PendingIntent settingPendingIntent;
    private SharedPreferences prefs = null;
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Flips "dousatyuu" and sets the given view's image to match: widget1 means on and widget2
     * off, the same mapping onStartCommand uses. It changes only the view object; the caller
     * pushes it to the widgets. Nothing is toggled unless the accessibility service is enabled.
     */
    private void toggleFilter(final RemoteViews view) {
        try {
            prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            if (AccessibilityUtils.isAccessibilityServiceEnabled(getApplicationContext())) {
                // A missing key counts as on, so the first tap turns it off. Example: stored true
                // becomes false, the image becomes widget2, FilterService gets "out_animation",
                // and "filter_animation_tyuu" stays true for 600 ms.
                if (prefs.getBoolean("dousatyuu",true)) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dousatyuu", false);
                    editor.putBoolean("filter_animation_tyuu", true);
                    editor.apply();
                    view.setImageViewResource(R.id.ImageViewId, R.mipmap.widget2);
                    // What happens to NotifiService depends on "notifi_pattern": 1 restarts it
                    // with filter_on=false, 2 stops it, and any other value leaves it alone.
                    if(prefs.getInt("notifi_pattern", 1) == 1){
                        try {
                            final Intent NotificationsServiceIntent = new Intent(getApplicationContext(), NotifiService.class);
                            NotificationsServiceIntent.putExtra("filter_on", false);
                            NotificationsServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startService(NotificationsServiceIntent);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if(prefs.getInt("notifi_pattern", 1) == 2){
                        try {
                            final Intent NotificationsServiceIntent = new Intent(getApplicationContext(), NotifiService.class);
                            stopService(NotificationsServiceIntent);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    try {
                        final Intent FilterServiceIntent = new Intent(getApplicationContext(), FilterService.class);
                        FilterServiceIntent.putExtra("out_animation", true);
                        FilterServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startService(FilterServiceIntent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    // new Handler() binds to the calling thread's looper, which is the main thread
                    // for a service command. After 600 ms it clears the animation flag set above.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("filter_animation_tyuu", false);
                            editor.apply();
                        }
                    }, 600);
                }else{
                    // Turning on: patterns 1 and 2 both start NotifiService with filter_on=true,
                    // and FilterService gets "in_animation"; the same 600 ms animation flag
                    // follows.
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dousatyuu", true);
                    editor.putBoolean("filter_animation_tyuu", true);
                    editor.apply();
                    view.setImageViewResource(R.id.ImageViewId, R.mipmap.widget1);
                    try {
                        if(prefs.getInt("notifi_pattern", 1) == 1 || prefs.getInt("notifi_pattern", 1) == 2 ){
                            final Intent NotificationsServiceIntent = new Intent(getApplicationContext(), NotifiService.class);
                            NotificationsServiceIntent.putExtra("filter_on", true);
                            NotificationsServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startService(NotificationsServiceIntent);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        final Intent FilterServiceIntent = new Intent(getApplicationContext(), FilterService.class);
                        FilterServiceIntent.putExtra("in_animation", true);
                        FilterServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startService(FilterServiceIntent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("filter_animation_tyuu", false);
                            editor.apply();
                        }
                    }, 600);
                }
                // apply() updates the in-memory preferences at once, so the reads below already
                // see the new "dousatyuu". Because "app_foreground" defaults to true, MainActivity
                // opens after a toggle unless that key was stored as false.
                if (prefs.getBoolean("app_foreground", true)) {
                    final Intent MainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    MainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(MainIntent);
                }
                // Only when both "app_betsu" and "home_hyoujityuu" are true is the new state
                // copied into "app_betsu_jikkoumae_dousatyuu".
                if (prefs.getBoolean("app_betsu", false) && prefs.getBoolean("home_hyoujityuu", false)) {
                    if (prefs.getBoolean("dousatyuu", false)) {
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("app_betsu_jikkoumae_dousatyuu", true);
                        editor.apply();
                    } else {
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("app_betsu_jikkoumae_dousatyuu", false);
                        editor.apply();
                    }
                }
            } else {
                // Without the accessibility service, MainActivity is opened instead, and the view
                // keeps the image onStartCommand gave it.
                try {
                    final Intent MainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    MainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(MainIntent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    /**
     * On O and later, creates a minimum-importance channel with lights, vibration and badge
     * disabled. It then builds a notification and makes this service a foreground service under id
     * 999. The title, text and a content intent that opens NotifiSettingActivity100 are added only
     * on O and later.
     */
    public void startForegroundNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notificationチャンネル
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.ff2),
                    NotificationManager.IMPORTANCE_MIN);
            // チャンネルの説明
            channel.setDescription(getString(R.string.ff3));
            // Notificationの光色
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            // 振動
            channel.setVibrationPattern(
                    new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            // バッジ表示
            channel.setShowBadge(false);
            // Notificationチャンネルの作成
            notificationManager.createNotificationChannel(channel);
        }
        try {
            notificationBuilder = null;
            settingIntent = null;
            settingPendingIntent = null;
        } catch(Exception e) {
            e.getStackTrace();
        }
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setWhen(0);
        notificationBuilder.setSmallIcon(R.drawable.small_button_icon);
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        //非表示設定ボタン
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setContentTitle(getString(R.string.ff4));
            notificationBuilder.setContentText(getString(R.string.ff5));
            settingIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);
            final PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                    0, settingIntent, PendingIntent.FLAG_MUTABLE);
            notificationBuilder.setContentIntent(contentIntent);
        }
        // Notification表示
        final Notification notification = notificationBuilder.build();
        startForeground(999, notification);
    }
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The foreground notification is posted before any widget work, so an exception below
        // cannot skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
        try {
            // A null intent, which a sticky restart can deliver, skips the widget update and goes
            // straight to stopSelf.
            if (intent != null) {
                prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
                final RemoteViews view = new RemoteViews(getPackageName(), R.layout.main);
                // The image here shows the stored state before any toggle; toggleFilter may
                // overwrite it just below.
                if (prefs.getBoolean("dousatyuu",true)) {
                    view.setImageViewResource(R.id.ImageViewId, R.mipmap.widget1);
                }else{
                    view.setImageViewResource(R.id.ImageViewId, R.mipmap.widget2);
                }
                final Intent actionIntent = new Intent(this, WidgetService.class);
                actionIntent.setAction(actionWidgetTouch);
                // A tap on the widget sends actionWidgetTouch back to this service. With request
                // code 0 and FLAG_IMMUTABLE, the same PendingIntent is used for every update.
                final PendingIntent pendingIntent = PendingIntent.getService(
                        this, 0,
                        actionIntent,
                        PendingIntent.FLAG_IMMUTABLE);
                view.setOnClickPendingIntent(R.id.widgetview, pendingIntent);
                if (actionWidgetTouch.equals(intent.getAction())) {
                    toggleFilter(view);
                }
                // Updating by ComponentName applies this one view to every placed instance of
                // WidgetProvider.
                final ComponentName componentName = new ComponentName(getPackageName(), WidgetProvider.class.getName());
                final AppWidgetManager manager = AppWidgetManager.getInstance(WidgetService.this);
                manager.updateAppWidget(componentName, view);
            }

            // stopSelf ends the service after each command, on both the normal path and the error
            // path.
            stopSelf();
        } catch (Exception e) {
            e.getStackTrace();
            stopSelf();
        }
        return START_STICKY;
    }
}
