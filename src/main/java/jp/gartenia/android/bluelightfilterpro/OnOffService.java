/*
 * Toggles the filter each time a start command arrives, using the shared "app" preferences as the
 * state that other components read. When AccessibilityUtils reports the accessibility service as
 * enabled, the dousatyuu flag is flipped. NotifiService and FilterService are then started with
 * extras for the new direction, and WidgetService and, on API 24 and up, QuickSettingTileService
 * are started after the flag is written. The filter_animation_tyuu flag is held true for a fixed
 * 600 ms around the switch. Without the accessibility service no state changes: system dialogs are
 * closed and MainActivity is opened.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

public class OnOffService extends Service {


    /**
     * Reloaded on every start command and also read by the delayed runnables, which use whatever
     * instance the field holds when they fire.
     */
    private SharedPreferences prefs = null;

    public OnOffService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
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
            // Clears foreground status and its notification if one was set; the exception is
            // caught so destruction carries on.
            stopForeground(true);

        } catch (Exception e) {
            e.getStackTrace();
        }


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // MODE_MULTI_PROCESS makes the framework reload the file when it is opened, so values
            // written from other processes are picked up.
            prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            // Toggling only happens when the accessibility service is on; otherwise the else
            // branch sends the user to MainActivity instead.
            if(AccessibilityUtils.isAccessibilityServiceEnabled	(getApplicationContext())){


                // Closing system dialogs collapses the notification shade, which matters when the
                // toggle came from a notification or from the quick-settings tile's onClick.
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                try{
                    sendBroadcast(closeDialog);
                }catch (Exception e){
                    e.getStackTrace();
                }

                // The default of true treats a missing flag as on, so the first toggle on a fresh
                // install takes this branch and switches the filter off.
                if(prefs.getBoolean("dousatyuu", true)){

                    // The state is flipped and the animation flag raised before any service is
                    // started, so code in this process that reads prefs afterwards sees the new
                    // value; apply() updates memory at once and writes to disk later.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dousatyuu", false);
                    editor.putBoolean("filter_animation_tyuu", true);
                    editor.apply();

                    // Pattern 1 keeps a notification but tells NotifiService the filter is now
                    // off, pattern 2 removes it by stopping the service, and any other value
                    // leaves it alone.
                    if(prefs.getInt("notifi_pattern",1) == 1){
                        try{
                            Intent notifiIntent = new Intent(getApplicationContext(), NotifiService.class);
                            notifiIntent.putExtra("filter_on", false);
                            notifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startService(notifiIntent);
                        }catch (Exception e){
                            e.getStackTrace();
                        }

                    }

                    if(prefs.getInt("notifi_pattern",1) == 2){
                        try{
                            stopService(new Intent(getApplicationContext(), NotifiService.class));
                        }catch (Exception e){
                            e.getStackTrace();
                        }
                    }

                    try{

                        Intent filterIntent = new Intent(getApplicationContext(), FilterService.class);
                        // Sends out_animation=true, the counterpart of the in_animation extra used
                        // in the on branch.
                        filterIntent.putExtra("out_animation", true);
                        filterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startService(filterIntent);
                    }catch (Exception e){
                        e.getStackTrace();
                    }

                    // onStartCommand runs on the main thread, so this Handler posts there; after
                    // 600 ms it clears filter_animation_tyuu, meaning the flag covers a fixed
                    // window rather than tracking when the animation actually ends.
                    Handler handler2 = new Handler();
                    handler2.postDelayed(new Runnable() {
                        public void run() {

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("filter_animation_tyuu", false);
                            editor.apply();
                        }
                    }, 600);



                }else{

                    // Off-to-on path mirroring the branch above: dousatyuu becomes true and the
                    // animation flag is raised before the services are started.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dousatyuu", true);
                    editor.putBoolean("filter_animation_tyuu", true);
                    editor.apply();

                    // When turning on, the notification service is started for patterns 1 and 2;
                    // pattern 3 shows no notification.
                    if (prefs.getInt("notifi_pattern", 1) == 1 || prefs.getInt("notifi_pattern", 1) == 2) {
                    try{
                        Intent notifiIntent = new Intent(getApplicationContext(), NotifiService.class);
                        notifiIntent.putExtra("filter_on", true);
                        notifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startService(notifiIntent);
                    }catch (Exception e){
                        e.getStackTrace();
                    }
                    }

                    try{
                        Intent filterIntent = new Intent(getApplicationContext(), FilterService.class);
                        filterIntent.putExtra("in_animation", true);
                        filterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startService(filterIntent);
                    }catch (Exception e){
                        e.getStackTrace();
                    }

                    // Same 600 ms window as in the off branch.
                    Handler handler2 = new Handler();
                    handler2.postDelayed(new Runnable() {
                        public void run() {

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("filter_animation_tyuu", false);
                            editor.apply();
                        }
                    }, 600);


                }


                try {
                    // Started after both branches have written the new dousatyuu value.
                    startService(new Intent(getApplicationContext(), WidgetService.class));
                }catch (Exception e){
                    e.getStackTrace();
                }

                try {
                    // Tile services exist only from API 24 (N);
                    // QuickSettingTileService.onStartCommand redraws the tile from dousatyuu and
                    // then stops itself.
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        startService(new Intent(getApplicationContext(), QuickSettingTileService.class));
                    }
                }catch (Exception e){
                    e.getStackTrace();
                }


                // Defaults to true, so MainActivity comes up after every toggle unless
                // app_foreground has been stored as false.
                if(prefs.getBoolean("app_foreground",true)){
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);
                }


                if(prefs.getBoolean("app_betsu",false)){
                    if(prefs.getBoolean("home_hyoujityuu",false)){
                        // Reads dousatyuu after this call has flipped it, so
                        // app_betsu_jikkoumae_dousatyuu records the new state; it is written only
                        // when both app_betsu and home_hyoujityuu are true, and both default to
                        // false.
                        if(prefs.getBoolean("dousatyuu", false)){

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("app_betsu_jikkoumae_dousatyuu", true);
                            editor.apply();

                        }else{

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("app_betsu_jikkoumae_dousatyuu", false);
                            editor.apply();
                        }
                    }
                }


            }else{

                // No preference is changed on this path; only the shade is closed and MainActivity
                // is opened.
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                try{
                    sendBroadcast(closeDialog);
                }catch (Exception e){
                    e.getStackTrace();
                }

                try {

                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);

                }catch (Exception e){
                    e.getStackTrace();
                }



            }


        } catch (Exception e) {
            e.getStackTrace();
        }


        // START_NOT_STICKY keeps the system from recreating the service after a kill, which would
        // otherwise replay a toggle and flip the filter again.
        return START_NOT_STICKY;

    }





}
