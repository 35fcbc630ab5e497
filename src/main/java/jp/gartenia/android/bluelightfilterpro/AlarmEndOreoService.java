/*
 * Runs as a foreground service that an exact alarm launches at the stored end time
 * ("timer_end_hour"/"timer_end_min"). Each start does three things in order: it shows a persistent
 * notification, turns the filter off if FilterService is running (unless the intent carries
 * "initial_set"), and then arms the next alarm for the same clock time. Re-arming on every start
 * is what makes the one-shot alarm repeat daily. Turning off writes shared-preference flags and
 * asks NotifiService, FilterService, MainActivity, WidgetService and the quick settings tile
 * service to update. onDestroy cancels the pending alarm.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

public class AlarmEndOreoService extends Service{

    private Context appContext;

    /**
     * Assigned only in onStartCommand, so it is null before the first start command; every helper
     * below reads it and must run after that assignment.
     */
    private SharedPreferences prefs = null;

    Calendar timerCalendar = null;

    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    Intent settingIntent;
    /**
     * AlarmSetOreoService creates a channel with this same id, and both services call
     * startForeground with notification id 111111.
     */
    String channelId = "my_channel_id_0111111"; //foreground通知を常駐させるサービス用 固定のチャンネルID

    /**
     * Acts only when isFilterServiceRunning reports FilterService as running; otherwise nothing is
     * written or sent. Each outside call sits in its own try block, so a failing start does not
     * block the later updates.
     */
    private void turnOffFilter() {
        try{
        boolean serviceStartFlag = isFilterServiceRunning();
        if(serviceStartFlag) {
            SharedPreferences.Editor editor = prefs.edit();
            // The flags are written before the other components are contacted, so those components
            // can read the new state; apply() updates the in-memory values at once and writes to
            // disk later.
            editor.putBoolean("dousatyuu", false);
            editor.putBoolean("filter_animation_tyuu", true);
            editor.apply();

            //通知領域処理非表示
            if (prefs.getInt("notifi_pattern", 1) == 1) {
                // When "notifi_pattern" is 1 (also the default when unset), the notification
                // service is kept and told the filter is off. Patterns 2 and 3 stop it instead.
                // Any other value leaves it untouched.
                try {
                    Intent intent = new Intent(appContext.getApplicationContext(), NotifiService.class);
                    intent.putExtra("filter_on", false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startService(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            if(prefs.getInt("notifi_pattern", 1) == 3 || prefs.getInt("notifi_pattern", 1) == 2) {
                try {
                    appContext.stopService(new Intent(appContext.getApplicationContext(), NotifiService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }

            //フィルター処理非表示
            try {
                Intent intent = new Intent(appContext.getApplicationContext(), FilterService.class);
                intent.putExtra("out_animation", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startService(intent);
            }catch(Exception e){e.getStackTrace();}

            //アニメーションタグをオフ
            final Handler handler1 = new Handler();
            // Clears the animation flag 600 ms later on the calling thread's handler.
            // onStartCommand runs on the main thread, which has a Looper, so the Handler can be
            // created here.
            handler1.postDelayed(new Runnable(){
                @Override
                public void run() {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("filter_animation_tyuu", false);
                    editor.apply();
                }
            }, 600);


            //MainActivityもフィルターOFF
            try {
                // "app_foreground" defaults to true, so MainActivity is brought up when the key
                // has never been written.
                if (prefs.getBoolean("app_foreground", true)) {
                    Intent appintent = new Intent(appContext.getApplicationContext(), MainActivity.class);
                    appintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(appintent);
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            // Only when both "app_betsu" and "home_hyoujityuu" are true is
            // "app_betsu_jikkoumae_dousatyuu" set to match the current "dousatyuu" value.
            if (prefs.getBoolean("app_betsu", false)) {
                if (prefs.getBoolean("home_hyoujityuu",false)) {
                    if (prefs.getBoolean("dousatyuu", false)) {
                        editor = prefs.edit();
                        editor.putBoolean("app_betsu_jikkoumae_dousatyuu", true);
                        editor.apply();
                    }else{
                        editor = prefs.edit();
                        editor.putBoolean("app_betsu_jikkoumae_dousatyuu", false);
                        editor.apply();
                    }
                }
            }
            //ウィジェットに反映
            try {
                Intent intent = new Intent(appContext.getApplicationContext(), WidgetService.class);
                appContext.startService(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
            //クイック設定タイル反映
            try {
                // The tile service exists only from API 24 (N), so older devices skip this step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Intent intent = new Intent(getApplicationContext(), QuickSettingTileService.class);
                    startService(intent);
                }
            } catch (Exception e) {
                e.getStackTrace();
            }

        }
        }catch(Exception e){e.getStackTrace();}
    }

    //FILTERサービスが起動しているかどうかチェックするメソッド
    private boolean isFilterServiceRunning() {
        // Scans every running service and compares its class name with the package name plus
        // ".FilterService". Any exception yields false, which here leaves the filter as it is.
        try {
            ActivityManager manager = (ActivityManager) appContext.getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                    Integer.MAX_VALUE)) {
                if ((getPackageName() + ".FilterService").equals(service.service.getClassName()))
                    return true;
            }
            return false;
        }catch(Exception e){
            e.getStackTrace();
        }
        return false;
    }



    //アラームセットメソッド
    @TargetApi(Build.VERSION_CODES.M)
    private void scheduleAlarm(Context context) {
        // Arms a one-shot exact alarm for the next occurrence of the stored end time. Because
        // every start of this service calls this method again, the alarm recurs once a day.
        try{
            Intent intent = new Intent(context, AlarmEndOreoService.class);

            timerCalendar = Calendar.getInstance();
            timerCalendar.setTimeInMillis(System.currentTimeMillis());
            // Missing keys default to 0, so an unset time means 00:00.
            timerCalendar.set(Calendar.HOUR_OF_DAY, prefs.getInt("timer_end_hour", 0));
            timerCalendar.set(Calendar.MINUTE, prefs.getInt("timer_end_min", 0));
            timerCalendar.set(Calendar.SECOND, 0);
            timerCalendar.set(Calendar.MILLISECOND, 0);
            //もしタイマー時刻と現在時刻の比較で既に現在時刻の方が進んでいたら次の日にする
            Calendar nowCalendar = Calendar.getInstance();
            long timerTime = timerCalendar.getTimeInMillis();
            long nowTime = nowCalendar.getTimeInMillis();
            // Example: with an end time of 06:30 and the clock at 22:10, today's 06:30 is already
            // past, so one day is added and the alarm fires tomorrow at 06:30. The comparison is
            // strict, so at exactly 06:30:00.000 today is kept.
            if(timerTime < nowTime){
                timerCalendar.add(Calendar.DATE, 1);
            }
            final long targetTime = timerCalendar.getTimeInMillis();

            // On API 26 (O) and later, the alarm starts the service through getForegroundService,
            // which obliges the service to call startForeground promptly. cancelAlarm uses request
            // code 0 and an intent for this same class to match this alarm.
            PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_MUTABLE)
                    : PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_MUTABLE);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // setExactAndAllowWhileIdle needs API 23, hence the TargetApi annotation; it fires
                // at the exact time even while the device idles. RTC_WAKEUP uses wall-clock time
                // and wakes the device.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, targetTime, pendingIntent);
            }
        }catch(Exception e){e.getStackTrace();}

    }

    private void cancelAlarm(){
        try{
            Intent intent = new Intent(appContext, AlarmEndOreoService.class);
            // Rebuilds a PendingIntent equal to the one scheduleAlarm registered (same class,
            // request code 0, same kind), because AlarmManager.cancel removes only alarms whose
            // PendingIntent matches.
            PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? PendingIntent.getForegroundService(appContext, 0, intent, PendingIntent.FLAG_MUTABLE)
                    : PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_MUTABLE);
            AlarmManager manager = (AlarmManager) appContext.getSystemService(ALARM_SERVICE);
            if (manager != null) {
                manager.cancel(pendingIntent);
            }
        }catch(Exception e){e.getStackTrace();}

    }


    public void showForegroundNotification() {
        // createNotificationChannel with an existing id keeps the channel's user-controlled
        // settings, so repeating it on every start does not reset them.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) //O以降のみチャンネルIDの作成必要
        {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.ff2), NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(getString(R.string.ff3));
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        try {
            notificationBuilder = null;
            settingIntent = null;
        }catch(Exception e){e.getStackTrace();}
        //以下通知バーに常駐させる処理
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setWhen(0);
        notificationBuilder.setSmallIcon(R.drawable.small_button_icon);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        notificationBuilder.setContentTitle(getString(R.string.ff4)); //通知の第一行
        notificationBuilder.setContentText(getString(R.string.ff5)); //通知の第二行
        //必要情報をセットして通知バー常駐ステーション準備
        settingIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);
        // Tapping the notification opens NotifiSettingActivity100.
        PendingIntent pn = PendingIntent.getActivity(getApplicationContext(), 0, settingIntent,
                PendingIntent.FLAG_MUTABLE);
        notificationBuilder.setContentIntent(pn);
        //通知バーに常駐させる
        startForeground(111111, notificationBuilder.build());
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Used by the helpers to reach system services and to start the other services and
        // MainActivity.
        appContext = getApplicationContext();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping this service also removes its pending daily alarm, so the schedule ends until
        // something starts the service again.
        cancelAlarm();
        stopSelf();
    }


    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Loaded on every start, before any helper runs. If the intent is null, the next line
            // throws and the catch skips everything, including the notification and the re-arming.
            prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            intent.getIntExtra("REQUEST_CODE", 0);
            // When "initial_set" is true, the service only shows its notification and arms the
            // alarm; it does not turn the filter off.
            boolean initial_set= intent.getBooleanExtra("initial_set", false);

            // Comes first because a service started through getForegroundService on API 26+ must
            // enter the foreground promptly, or the system stops it with an error.
            showForegroundNotification();

            if(!initial_set) {
                turnOffFilter();
            }

            //アラームを繰り返しでセット
            scheduleAlarm(appContext);



        } catch (Exception e) {
            e.getStackTrace();
        }


        // With START_NOT_STICKY, the system does not restart the service after its process is
        // killed; the next alarm starts it again.
        return START_NOT_STICKY;
    }
}
