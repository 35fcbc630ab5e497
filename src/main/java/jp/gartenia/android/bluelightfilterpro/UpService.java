/*
 * On each start command, raises the stored filter_opacity by 5, capped at 100, and saves it. It
 * then tells the filter and notification services about the change, and may bring MainActivity to
 * the front. The dousatyuu flag decides whether FilterService is told to change opacity and
 * whether the notification shows the filter as on. The work is done once per start, and then the
 * service stops itself.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class UpService extends Service {

    private SharedPreferences prefs = null;

    /**
     * Holds the new opacity only during onStartCommand.
     */
    int opacity = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
            //透明度
            opacity = prefs.getInt("filter_opacity", 20) + 5;//透明度設定取得

            // Example: a stored 20 becomes 25, and a missing key also gives 25 from the default of
            // 20. A stored 97 gives 102, which is capped to 100.
            if (opacity >= 100) {
                opacity = 100;
            }
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("filter_opacity", opacity);
                editor.apply();
            } catch (Exception ex) {
                ex.getStackTrace();
            }

            // A missing key counts as true, so the filter is treated as on.
            if (prefs.getBoolean("dousatyuu", true)) {
                //フィルター
                try {
                    // opacity_change true with in_animation false asks FilterService to apply the
                    // opacity just saved.
                    Intent filterIntent = new Intent(getApplicationContext(), FilterService.class);
                    filterIntent.putExtra("in_animation", false);
                    filterIntent.putExtra("opacity_change", true);
                    filterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(filterIntent);
                } catch (Exception ex) {
                    ex.getStackTrace();
                }

                // 通知
                try {
                    // The notification is refreshed with filter_on true; the else branch sends
                    // false.
                    Intent notifiIntent = new Intent(getApplicationContext(), NotifiService.class);
                    notifiIntent.putExtra("filter_on", true);
                    notifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(notifiIntent);
                } catch (Exception ex) {
                    ex.getStackTrace();
                }
            } else {

                // 通知
                try {
                    Intent notifiIntent = new Intent(getApplicationContext(), NotifiService.class);
                    notifiIntent.putExtra("filter_on", false);
                    notifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(notifiIntent);
                } catch (Exception ex) {
                    ex.getStackTrace();
                }
            }

            // Activity
            if (prefs.getBoolean("app_foreground", true)) {
                try {
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);
                } catch (Exception ex) {
                    ex.getStackTrace();
                }
            }

        } catch (Exception ex) {
            ex.getStackTrace();
        }
        // Each call is a single one-step change, so the service stops, and is not restarted if
        // killed.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
