/*
 * Starts FilterService and passes it in_animation=true when the incoming intent asks for it. On
 * Android O and later it forwards at once without going foreground itself. Below O,
 * start_foreground_n first puts the service in the foreground with a plain notification and then
 * forwards in the same way. onDestroy removes that foreground notification.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class NotifiPhantomService2 extends Service {
    NotificationManager notificationManager;
    Intent intent;
    PendingIntent pendingIntent;
    NotificationCompat.Builder builder;
    /**
     * NotifiService uses the same channel id with the same "Filter Control" name.
     */
    String CHANNEL_ID = "my_channel_id_01";
    boolean in_animation = false ;


    /**
     * When called from onStartCommand this runs only below O, so the channel block is skipped
     * there. It then starts foreground with a bare minimum-priority notification and forwards to
     * FilterService.
     */
    public void start_foreground_n(){

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Filter Control",
                    NotificationManager.IMPORTANCE_MIN);

            channel.setDescription("Filter Control");
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        try {


        builder = null;
        intent = null;
        pendingIntent = null;
            builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.notifi)
                .setPriority(NotificationCompat.PRIORITY_MIN);

        // Id 888 is separate from NotifiService's 123, so the two foreground notifications do not
        // replace each other.
        startForeground(888, builder.build());
        } catch (Exception e) {
            e.getStackTrace();
        }

            // Same forwarding as the O-and-later branch of onStartCommand. Without the flag,
            // FilterService gets no extras and sends the values it already holds.
            if(in_animation) {

                try {
                    Intent filterIntent = new Intent(getApplicationContext(), FilterService.class);
                    filterIntent.putExtra("in_animation", true);
                    filterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(filterIntent);
                } catch (Exception ew) {
                    ew.getStackTrace();
                }
            }else{

                try {
                    Intent filterIntent = new Intent(getApplicationContext(), FilterService.class);
                    startService(filterIntent);
                } catch (Exception e2) {
                    e2.getStackTrace();
                }
            }

    }


    public void onCreate() {
        super.onCreate();

    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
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

        // This needs a non-null intent. START_NOT_STICKY keeps the system from restarting the
        // service with a null one.
        in_animation = intent.getBooleanExtra("in_animation",false);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

        // On O and later the service forwards without calling startForeground.
        if(in_animation) {

                try {
                    Intent filterIntent = new Intent(getApplicationContext(), FilterService.class);
                    filterIntent.putExtra("in_animation", true);
                    filterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(filterIntent);
                } catch (Exception ew) {
                    ew.getStackTrace();
                }
            }else{

                try {
                    Intent filterIntent = new Intent(getApplicationContext(), FilterService.class);
                    startService(filterIntent);
                } catch (Exception e2) {
                    e2.getStackTrace();
                }
            }




        } else {

            // Below O, the foreground step and the forward both happen inside start_foreground_n.
            start_foreground_n();


        }



        return START_NOT_STICKY;
    }
}
