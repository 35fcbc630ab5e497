/*
 * After a reboot, waits 30 seconds in the foreground and then turns the filter back on. It asks
 * NotifiService for the on-state notification under patterns 1 and 2, starts FilterService with
 * in_animation, and stops itself. StartupReceiver starts it when dousatyuu is set. onStartCommand
 * first posts a foreground notification, using the channel-based builder on API 26 and up and the
 * legacy one below, because a service started with startForegroundService must call
 * startForeground promptly. The timer thread passes its work to a Handler so the services are
 * started from the main thread.
 */
package jp.gartenia.android.bluelightfilterpro;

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

import java.util.Timer;
import java.util.TimerTask;

public class RebootTimerService extends Service {


    String channelId = "my_channel_id_01";
    private SharedPreferences prefs = null;

    /**
     * Separate channel id for the API 26+ notification; a channel's importance cannot be changed
     * by the app once the channel exists, so changing it means using a new id.
     */
    String oreoChannelId = "my_channel_id_0111111";

    NotificationCompat.Builder legacyBuilder;
    Intent legacyIntent;
    PendingIntent legacyPendingIntent;

    NotificationCompat.Builder oreoBuilder;
    Intent oreoIntent;
    NotificationManager oreoNotificationManager ;

    NotificationManager notificationManager;




    /**
     * The Timer runs its tasks on its own background thread, and handler, created in
     * onStartCommand on the main thread, carries the work back there.
     */
    Timer timer;
    Handler handler;

    public RebootTimerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }


    // フォアグラウンド状態にするメソッド
    public void startForegroundLegacy() {
        // 通知マネージャを取得

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel
                    = new NotificationChannel(channelId, "Filter Control", NotificationManager.IMPORTANCE_MIN);

            notificationChannel.setDescription("Filter Control");
            // The user-visible description of the channel.
            notificationChannel.enableLights(false);     // ライトランプ無し
            notificationChannel.setLightColor(Color.RED);    // ライトランプ設定
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});  // バイブレーション設定

            notificationChannel.enableVibration(false);

            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        try{
            legacyBuilder = null;
            legacyIntent = null;
            legacyPendingIntent = null;
        }catch(Exception e1){
            e1.getStackTrace();
        }



        // 通知の作成
        try {
            legacyBuilder = new NotificationCompat.Builder(this, channelId);

            legacyBuilder.setSmallIcon(R.mipmap.notifi);

            legacyBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            legacyBuilder.setWhen(0);

            // Id 456 for the pre-API-26 notification; startForeground requires a non-zero id.
            startForeground(456, legacyBuilder.build());

        }catch(Exception e1){
            e1.getStackTrace();
        }
    }
    public void startForegroundOreo(){

        // 通知マネージャを取得

        oreoNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // IMPORTANCE_MIN keeps the channel silent and out of the status bar, and lights,
            // vibration and the badge are switched off as well.
            NotificationChannel notificationChannel
                    = new NotificationChannel(oreoChannelId, getString(R.string.ff2), NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setDescription(getString(R.string.ff3));
            // The user-visible description of the channel.
            notificationChannel.enableLights(false);     // ライトランプ無し
            notificationChannel.setLightColor(Color.RED);    // ライトランプ設定
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});  // バイブレーション設定

            notificationChannel.enableVibration(false);

            notificationChannel.setShowBadge(false);

            oreoNotificationManager.createNotificationChannel(notificationChannel);
        }

        try {

            oreoBuilder = null;
            oreoIntent = null;

        }catch (Exception e1){
            e1.getStackTrace();
        }

        oreoBuilder = new NotificationCompat.Builder(this,oreoChannelId);
        oreoBuilder.setWhen(0);
        oreoBuilder.setSmallIcon(R.drawable.small_button_icon);
        oreoBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        oreoBuilder.setContentTitle(getString(R.string.ff4));
        oreoBuilder.setContentText(getString(R.string.ff5));

        // 通知をタップした時の動作

        oreoIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);
        PendingIntent pendingIntent100 = null;
        // Tapping the notification opens NotifiSettingActivity100; from API 31 a PendingIntent
        // must declare whether it is mutable, and this one passes FLAG_MUTABLE.
        pendingIntent100 = PendingIntent.getActivity(getApplicationContext(), 0, oreoIntent, PendingIntent.FLAG_MUTABLE);


        oreoBuilder.setContentIntent(pendingIntent100);

        // Id 111111 differs from the legacy 456; stopForeground(true) in onDestroy removes
        // whichever of the two was posted.
        startForeground(111111, oreoBuilder.build());

    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            stopForeground(true);

        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs before anything else so the startForeground deadline that follows a
        // startForegroundService call is met.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundOreo();
        } else {
            startForegroundLegacy();
        }

        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

        handler = new Handler();
        timer = new Timer();

        // Scheduled with a 30000 ms delay and a 30000 ms period, but the first run cancels the
        // timer and stops the service, so the work runs once, about 30 seconds after start.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Cancelling from the main thread ends the repeat, and nulling the field
                        // means a second posted run skips the cancel.
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        // Pattern 3 gets no notification, the same rule OnOffService applies when
                        // turning the filter on.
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

                        // Stopping leads to onDestroy, which removes the foreground notification.
                        stopSelf();
                    }
                });

            }

        }, 30000,
                30000);



        // START_NOT_STICKY: if the process is killed during the 30-second wait, the service is not
        // recreated and the filter is not restarted by it.
        return START_NOT_STICKY;

    }
}
