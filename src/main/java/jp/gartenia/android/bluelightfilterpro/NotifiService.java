/*
 * Shows an ongoing custom foreground notification (id 123) that works as a remote control for the
 * filter. Each start reads "filter_on" and "priority_change" from the intent and may drop the
 * current foreground notification first. It then rebuilds the RemoteViews from the "app"
 * preferences: light or dark theme, an Android 12 layout, the on/off icon, the opacity text and
 * the priority. Four areas of the layout launch OnOffService, MainActivity, UpService and
 * DownService. onStartCommand must load prefs before buildNotification runs.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class NotifiService extends Service {

    String CHANNEL_ID = "my_channel_id_01";
    RemoteViews remoteViews;
    NotificationManager notificationManager;
    private SharedPreferences prefs = null;
    NotificationCompat.Builder builder;
    /**
     * This picks the on or off icon. A restart with a null intent keeps the last values, which
     * begin as false.
     */
    boolean filter_on = false ;
    boolean priority_change = false ;


    /**
     * Everything runs inside one try, so any failure, such as prefs still null, skips
     * startForeground and posts nothing.
     */
    public void buildNotification() { try {



        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This channel is created at low importance, while NotifiPhantomService2 creates the
            // same id at minimum importance.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Filter Control", NotificationManager.IMPORTANCE_LOW );
            channel.setDescription("Filter Control");

            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

            builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.notifi)
                    .setWhen(0)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setTicker("Filter Control");

            // All four use request code 0, but their intents name different components, so the
            // system keeps them as four separate PendingIntents.
            PendingIntent pendingIntent_onoff = PendingIntent.getService(NotifiService.this, 0, new Intent(getApplicationContext(), OnOffService.class), PendingIntent.FLAG_MUTABLE);
            PendingIntent pendingIntent_main = PendingIntent.getActivity(NotifiService.this, 0, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_MUTABLE);

            PendingIntent pendingIntent_up = PendingIntent.getService(NotifiService.this, 0, new Intent(getApplicationContext(), UpService.class), PendingIntent.FLAG_MUTABLE);
            PendingIntent pendingIntent_down = PendingIntent.getService(NotifiService.this, 0, new Intent(getApplicationContext(), DownService.class), PendingIntent.FLAG_MUTABLE);

        // Two choices give four layouts: dark theme or not, and API 31 (S) and later or not.
        if(!prefs.getBoolean("notifi_dark_theme",false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout_sdk31);
            } else {
                remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
            }
        }else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout_dark_sdk31);
            } else {
                remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout_dark);
            }
        }

            remoteViews.setOnClickPendingIntent(R.id.view1, pendingIntent_onoff);
            remoteViews.setOnClickPendingIntent(R.id.view2, pendingIntent_main);
            remoteViews.setOnClickPendingIntent(R.id.view3, pendingIntent_up);
            remoteViews.setOnClickPendingIntent(R.id.view4, pendingIntent_down);
            // Shows the stored opacity, for example a stored 35 becomes "35%". When nothing is
            // stored it shows "20%".
            remoteViews.setTextViewText(R.id.view5_text, String.valueOf(prefs.getInt("filter_opacity", 20)) + "%");

            if(!prefs.getBoolean("notifi_dark_theme",false)) {

            // The light and dark layouts have their own on/off icons. The onoff_*00 icons are used
            // with the dark theme.
            if (filter_on) {

                    remoteViews.setImageViewResource(R.id.img_view1, R.mipmap.onoff_on);

            } else {

                    remoteViews.setImageViewResource(R.id.img_view1, R.mipmap.onoff_off);


                }
            }else{

                if (filter_on) {

                    remoteViews.setImageViewResource(R.id.img_view1, R.mipmap.onoff_on00);

                } else {

                    remoteViews.setImageViewResource(R.id.img_view1, R.mipmap.onoff_off00);


                }
            }

            builder.setCustomContentView(remoteViews);
            // From API 33 the custom view is placed inside the standard system frame.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                builder.setStyle( new NotificationCompat.DecoratedCustomViewStyle());
            }

            // The two checks are exact opposites on the same default of true, so the priority is
            // always set to min or max. On O and later the channel importance takes over from this
            // setting.
            if(prefs.getBoolean("notifi_priority_min",true)) {
                builder.setPriority(NotificationCompat.PRIORITY_MIN);
            }
            if(!prefs.getBoolean("notifi_priority_min",true)) {
                builder.setPriority(Notification.PRIORITY_MAX);
            }


        // Calling startForeground again with the same id replaces the notification already shown
        // with the rebuilt one.
        startForeground(123, builder.build());


    }catch (Exception e){ e.getStackTrace(); }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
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
    public int onStartCommand(Intent intent, int flags, int startId) { try {

        // prefs must be loaded here on every start because buildNotification reads it without a
        // null check.
        prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);


        if(intent!=null) {
            try {
                filter_on = intent.getBooleanExtra("filter_on", false);
                priority_change = intent.getBooleanExtra("priority_change", false);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        // This removes the current notification first, so the rebuilt one is posted fresh instead
        // of updating the existing one.
        if(priority_change) {
            try {
                stopForeground(true);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

            buildNotification();



    }catch (Exception e){ e.getStackTrace(); }

        // START_STICKY asks the system to recreate the service after a kill. The intent is then
        // null, so the stored flags are kept.
        return START_STICKY;
    }
}
