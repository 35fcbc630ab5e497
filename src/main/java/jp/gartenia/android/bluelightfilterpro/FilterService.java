/*
 * Keeps the service in the foreground on Android O and later and passes filter commands on to the
 * Access service. On each start, if the accessibility service is enabled, it reads three animation
 * flags from the intent and forwards them to Access together with filter=true. The flags are kept
 * in fields, so a start with a null intent sends the last values held, which begin as false.
 * Binding returns an empty binder with no methods, and onUnbind returning true asks the system to
 * call onRebind on later binds.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class FilterService extends Service {




    /**
     * NotifiSettingActivity100 uses the same id to open this channel's system settings page, so
     * the two values must stay equal.
     */
    String CHANNEL_ID = "my_channel_id_0111111";
    Intent intent1;
    NotificationManager notificationManager;
    NotificationCompat.Builder builder;
    /**
     * These hold the most recent flags read in onStartCommand and are sent on every forward to
     * Access.
     */
    boolean in_animation = false ;
    boolean out_animation = false ;
    boolean opacity_change = false ;


    public void start_foreground_n(){
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created at minimum importance with its name and description taken
            // from string resources; running this on every start keeps the existing channel with
            // the same id.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.ff2), NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(getString(R.string.ff3));
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        try {
            builder = null;
            intent1 = null;
        }catch (Exception e){e.getStackTrace();}
        builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setWhen(0)
                .setSmallIcon(R.drawable.small_button_icon)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(getString(R.string.ff4))
                .setContentText(getString(R.string.ff5));
        intent1 = new Intent(getApplicationContext(), NotifiSettingActivity100.class);
        // Tapping the notification opens NotifiSettingActivity100, which goes straight to this
        // channel's settings; Android 12 and later require a mutability flag on every
        // PendingIntent.
        PendingIntent pendingIntent1 = PendingIntent.getActivity(getApplicationContext(), 0, intent1, PendingIntent.FLAG_MUTABLE);
        builder.setContentIntent(pendingIntent1);
        // Id 111111 names this foreground notification; stopForeground(true) in onDestroy removes
        // it.
        startForeground(111111, builder.build());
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
        // Below O the service is not put in the foreground and runs as a plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            start_foreground_n();
        }
        // If the accessibility service is off, nothing is forwarded, but START_STICKY is still
        // returned.
        if (AccessibilityUtils.isAccessibilityServiceEnabled(getApplicationContext())) {
            if (intent != null) {
                try {
                    in_animation = intent.getBooleanExtra("in_animation", false);
                    out_animation = intent.getBooleanExtra("out_animation", false);
                    opacity_change = intent.getBooleanExtra("opacity_change", false);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            Intent accessIntent = new Intent(getApplicationContext(), Access.class);
            accessIntent.putExtra("filter", true);
            accessIntent.putExtra("in_animation", in_animation);
            accessIntent.putExtra("out_animation", out_animation);
            accessIntent.putExtra("opacity_change", opacity_change);
            accessIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(accessIntent);
        }
        // START_STICKY lets the system recreate the service after a kill with a null intent, which
        // the null check above handles.
        return START_STICKY;
    }




    private final IBinder binder = new FilterBinder();

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    public class FilterBinder extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {

    }


}
