/*
 * Lowers the stored filter opacity "filter_opacity" by 5 (default 20, floor 0), saves it, and
 * stops. When "dousatyuu" is true, it tells FilterService to apply the new opacity and
 * NotifiService to show the filter as on. Otherwise it only updates the notification as off. It
 * then opens MainActivity if "app_foreground" is true.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class DownService extends Service {

    int opacity = 0;
    private SharedPreferences prefs = null;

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

        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

        try {


            // For example, a stored 20 becomes 15, and a stored 3 becomes -2, which the check
            // below raises to 0.
            opacity = prefs.getInt("filter_opacity", 20) - 5;



            if (opacity <= 0) {
                opacity = 0;
            }


            try{
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("filter_opacity", opacity);
                editor.apply();

            }
            catch (Exception e){
                e.getStackTrace();
            }




            // Unlike DetectService, this read defaults to true, so a missing "dousatyuu" counts as
            // the filter running.
            if (prefs.getBoolean("dousatyuu", true)) {
                try {
                    Intent filterIntent = new Intent(getApplicationContext(), FilterService.class);
                    filterIntent.putExtra("in_animation", false);
                    // opacity_change asks FilterService to apply the new level, and in_animation
                    // false skips the entry animation.
                    filterIntent.putExtra("opacity_change", true);
                    filterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(filterIntent);
                }
                catch (Exception e){
                    e.getStackTrace();
                }

                try {
                    Intent notifiIntent = new Intent(getApplicationContext(), NotifiService.class);
                    notifiIntent.putExtra("filter_on", true);
                    notifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(notifiIntent);
                }
                catch (Exception e){
                    e.getStackTrace();
                }
            } else {
                try {
                    Intent notifiIntent = new Intent(getApplicationContext(), NotifiService.class);
                    notifiIntent.putExtra("filter_on", false);
                    notifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(notifiIntent);
                }
                catch (Exception e){
                    e.getStackTrace();
                }
            }

            // Brings MainActivity to the front, the default, so its screen reflects the new
            // opacity.
            if (prefs.getBoolean("app_foreground", true)) {
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainIntent);
            }
        }
        catch (Exception e){
            e.getStackTrace();
        }
        // A one-shot adjustment, so the service stops, and one that is killed is not restarted to
        // apply the same step again.
        stopSelf();
        return START_NOT_STICKY;
    }




    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
