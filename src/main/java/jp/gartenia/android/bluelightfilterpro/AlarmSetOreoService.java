/*
 * Runs as a foreground service that an exact alarm launches at the stored start time
 * ("timer_start_hour"/"timer_start_min"). Each start shows a persistent notification, turns the
 * filter on if FilterService is not already running (unless the intent carries "initial_set"), and
 * then schedules the next alarm for the same clock time. This keeps the one-shot alarm repeating
 * daily. Turning on sets shared-preference flags and asks NotifiService, FilterService,
 * MainActivity, WidgetService and the quick settings tile service to update. Preferences are
 * loaded in onStartCommand, ahead of every helper, and onDestroy cancels the pending alarm.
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

public class AlarmSetOreoService extends Service{

    private Context appContext;

    /**
     * Null until onStartCommand assigns it, so turnOnFilter and scheduleAlarm may only run after
     * that point.
     */
    private SharedPreferences prefs = null;

    Calendar timerCalendar = null;

    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    Intent settingIntent;
    /**
     * Shares this channel id and the foreground notification id 111111 with AlarmEndOreoService.
     */
    String channelId = "my_channel_id_0111111"; //foreground通知を常駐させるサービス用 固定のチャンネルID

    /**
     * Acts only when FilterService is not running and AccessibilityUtils reports the accessibility
     * service enabled. The early return comes before any write, so preferences stay untouched when
     * that check fails.
     */
    private void turnOnFilter() {
        try{
        boolean serviceStartFlag = isFilterServiceRunning();
        if(!serviceStartFlag) {
            if(!AccessibilityUtils.isAccessibilityServiceEnabled(getApplicationContext())) {
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            // The state flags go in first so the services started below see the filter as active;
            // apply() makes the new values readable right away.
            editor.putBoolean("dousatyuu", true);
            editor.putBoolean("filter_animation_tyuu", true);
            editor.apply();

            //通知バー処理貼り付け
            if(prefs.getInt("notifi_pattern", 1) == 1 || prefs.getInt("notifi_pattern", 1) == 2) {
                try {
                    Intent intent = new Intent(appContext.getApplicationContext(), NotifiService.class);
                    intent.putExtra("filter_on", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startService(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            //フィルターサービス実行
            try {
                // Asks FilterService to start with "in_animation" set; the start is attempted even
                // if the notification step above threw.
                Intent intent = new Intent(appContext.getApplicationContext(), FilterService.class);
                intent.putExtra("in_animation", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startService(intent);
            }catch(Exception e){e.getStackTrace();}

            //アニメーションタグをオフ
            final Handler handler1 = new Handler();
            // Resets "filter_animation_tyuu" 600 ms after it was set above, using a Handler bound
            // to the main thread that onStartCommand runs on.
            handler1.postDelayed(new Runnable(){
                @Override
                public void run() {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("filter_animation_tyuu", false);
                    editor.apply();
                }
            }, 600);


            //MainActivityもフィルターON
            try {
                // The key defaults to true, so MainActivity is launched unless "app_foreground"
                // was explicitly saved as false.
                if (prefs.getBoolean("app_foreground", true)) {
                    Intent appintent = new Intent(appContext.getApplicationContext(), MainActivity.class);
                    appintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(appintent);
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            // Copies the current "dousatyuu" value into "app_betsu_jikkoumae_dousatyuu" only when
            // "app_betsu" and "home_hyoujityuu" are both true.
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
                // Skipped below API 24, where the quick settings tile service is not available.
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
        // Compares each running service's class name with the package name plus ".FilterService".
        // An exception returns false, which here lets turnOnFilter go ahead.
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
        // Schedules the next start-time alarm. setExactAndAllowWhileIdle is one-shot, so the daily
        // repeat depends on every start calling this again.
        try{
            Intent intent = new Intent(context, AlarmSetOreoService.class);

            timerCalendar = Calendar.getInstance();
            timerCalendar.setTimeInMillis(System.currentTimeMillis());
            // Unset keys default to 0, so the alarm then targets 00:00.
            timerCalendar.set(Calendar.HOUR_OF_DAY, prefs.getInt("timer_start_hour", 0));
            timerCalendar.set(Calendar.MINUTE, prefs.getInt("timer_start_min", 0));
            timerCalendar.set(Calendar.SECOND, 0);
            timerCalendar.set(Calendar.MILLISECOND, 0);
            //もしタイマー時刻と現在時刻の比較で既に現在時刻の方が進んでいたら次の日にする
            Calendar nowCalendar = Calendar.getInstance();
            long timerTime = timerCalendar.getTimeInMillis();
            long nowTime = nowCalendar.getTimeInMillis();
            // Example: with a start time of 21:00 and the clock at 23:30, today's 21:00 has
            // passed, so one day is added and the alarm is set for tomorrow at 21:00. A start time
            // still later today is kept unchanged.
            if(timerTime < nowTime){
                timerCalendar.add(Calendar.DATE, 1);
            }
            final long targetTime = timerCalendar.getTimeInMillis();

            // Request code 0 and an intent for this class identify the alarm; cancelAlarm must
            // build the same pair to remove it. API 26+ needs getForegroundService because the
            // alarm starts the service from the background.
            PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_MUTABLE)
                    : PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_MUTABLE);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // RTC_WAKEUP with an exact, idle-allowed alarm fires at the wall-clock target even
                // in low-power idle; this call needs API 23.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, targetTime, pendingIntent);
            }
        }catch(Exception e){e.getStackTrace();}

    }

    private void cancelAlarm(){
        try{
            Intent intent = new Intent(appContext, AlarmSetOreoService.class);
            // AlarmManager.cancel matches by PendingIntent equality, so this mirrors
            // scheduleAlarm's class, request code and service kind.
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
        // The channel is registered on API 26+ before the builder uses its id. Registering an
        // existing id again does not reset the user's settings for it.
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
        // The notification's tap action opens NotifiSettingActivity100.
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
        // Helpers use this context for system services and for starting the other components.
        appContext = getApplicationContext();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the alarm here ends the daily schedule whenever this service is destroyed.
        cancelAlarm();
        stopSelf();
    }


    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Loaded before anything else reads it. A null intent makes the next line throw, so
            // the catch skips the notification, the filter change and the re-arming.
            prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            intent.getIntExtra("REQUEST_CODE", 0);
            boolean initial_set= intent.getBooleanExtra("initial_set", false);


            // Must precede the slower work, because a service launched via getForegroundService on
            // API 26+ has to call startForeground quickly.
            showForegroundNotification();

            // With "initial_set" true, only the notification and the alarm are set up, and the
            // filter is left as it is.
            if(!initial_set) {
               turnOnFilter();
            }


           //アラームを繰り返しでセット
            scheduleAlarm(appContext);



        } catch (Exception e) {
            e.getStackTrace();
        }


        // START_NOT_STICKY means a killed service is not restarted by the system; the next alarm
        // brings it back.
        return START_NOT_STICKY;
    }
}
