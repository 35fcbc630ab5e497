/*
 * Carries out the scheduled start and end of the filter timer, and does nothing unless the
 * "timer_dousa" preference is true. The start action runs only while FilterService is not running
 * and the accessibility service is on. It marks the filter on in the "app" preferences, updates
 * the control notification, starts FilterService with an in animation, may bring MainActivity
 * forward, and starts the widget and tile services. The end action runs only while FilterService
 * is running and does the same with an out animation, handling the notification by
 * "notifi_pattern". Both set "filter_animation_tyuu" and clear it 600 ms later.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

public class MyAlarmNotificationReceiver extends BroadcastReceiver {



    /**
     * Reads the context field, so it works only after onReceive has set it. Any exception leaves
     * the result false. Since Android O, getRunningServices returns only the caller's own
     * services, which is enough because FilterService is in this package.
     */
    private boolean isFilterServiceRunning() {
        boolean isRunning = false;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ("jp.gartenia.android.bluelightfilterpro.FilterService".equals(service.service.getClassName())) {
                    isRunning = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return isRunning;
    }


    /**
     * Both are set at the start of each onReceive. The delayed runnables read prefs again 600 ms
     * later.
     */
    private SharedPreferences prefs = null;
    Context context = null;
    @Override
    public void onReceive(Context cont, Intent intent) {
        try {
            context = cont;

            // This is the same "app" preferences file that the services and MainActivity read.
            prefs = cont.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

// Master switch for the timer. When it is false, both actions are ignored.
if(prefs.getBoolean("timer_dousa",false)){


            //開始の予約
            if(intent.getAction().equals("jp.gartenia.android.bluelightfilterpro_MyAlarmAction")) {

                // This skips a start when the filter is already on. It also requires accessibility
                // because FilterService forwards to Access only in that case.
                if(!isFilterServiceRunning()&&AccessibilityUtils.isAccessibilityServiceEnabled(context)) {


                    SharedPreferences.Editor editor = prefs.edit();
                    // "dousatyuu" marks the filter as on. "filter_animation_tyuu" stays true while
                    // the transition plays and is cleared by the delayed runnable below.
                    editor.putBoolean("dousatyuu", true);
                    editor.putBoolean("filter_animation_tyuu", true);
                    editor.apply();



                    //通知のオン
                    if(prefs.getInt("notifi_pattern",1)==1||prefs.getInt("notifi_pattern",1)==2) {
                        try {
                            Intent notifiIntent = new Intent(context.getApplicationContext(), NotifiService.class);
                            notifiIntent.putExtra("filter_on", true);
                            notifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startService(notifiIntent);
                        } catch (Exception er) {
                            er.getStackTrace();
                        }
                    }


                    //ON
                    try {
                            // FilterService copies in_animation into the intent it sends to
                            // Access.
                            Intent filterIntent = new Intent(context.getApplicationContext(), FilterService.class);
                            filterIntent.putExtra("in_animation", true);
                            filterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startService(filterIntent);
                    } catch (Exception e2) {
                        e2.getStackTrace();
                    }


                    // A Handler created with no arguments posts to the looper of the current
                    // thread, which here is the receiver's main thread. After 600 ms it clears the
                    // animation flag.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("filter_animation_tyuu", false);
                                editor.apply();
                        }
                    }, 600);

                    //アプリをフォアグランドへ
                    try {
                        // "app_foreground" defaults to true, so MainActivity is brought forward
                        // unless the user turned it off.
                        if (prefs.getBoolean("app_foreground", true)) {
                            Intent mainIntent = new Intent(context.getApplicationContext(), MainActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(mainIntent);
                        }
                    } catch (Exception e3) {
                        e3.getStackTrace();
                    }


                    // This copies "dousatyuu" into "app_betsu_jikkoumae_dousatyuu". apply()
                    // updates the in-memory value at once, so on this path the read returns the
                    // true written above and the copy is true.
                    if (prefs.getBoolean("app_betsu", false) && prefs.getBoolean("home_hyoujityuu", false)) {

                        if (prefs.getBoolean("dousatyuu", false)) {
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putBoolean("app_betsu_jikkoumae_dousatyuu", true);
                            ed.apply();
                        } else {
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putBoolean("app_betsu_jikkoumae_dousatyuu", false);
                            ed.apply();
                        }

                    }


                    //ウィジェットを開始
                    try {
                        // After the state change, WidgetService is started, and
                        // QuickSettingTileService too on Android N and later.
                        Intent widgetIntent = new Intent(context.getApplicationContext(), WidgetService.class);
                        context.startService(widgetIntent);
                    } catch (Exception eww) {
                        eww.getStackTrace();
                    }


                    try {
                        // Tile services exist only from API 24 (N), so older versions skip this
                        // start.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Intent serviceIntent = new Intent(context.getApplicationContext(), QuickSettingTileService.class);
                            context.startService(serviceIntent);

                        }
                    } catch (Exception ep) {
                        ep.getStackTrace();
                    }

                }

            }


            //終了の予約
            if(intent.getAction().equals("jp.gartenia.android.bluelightfilterpro_MyAlarmAction_end")){

                // This ends the filter only while FilterService is running, so a second end alarm
                // does nothing.
                if(isFilterServiceRunning()) {

                    //値の変更(OFF)
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dousatyuu", false);
                    editor.putBoolean("filter_animation_tyuu", true);
                    editor.apply();


                    //通知のオフ
                    if (prefs.getInt("notifi_pattern", 1) == 1) {
                        try {
                            Intent notifiIntent = new Intent(context.getApplicationContext(), NotifiService.class);
                            notifiIntent.putExtra("filter_on", false);
                            notifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startService(notifiIntent);
                        } catch (Exception er) {
                            er.getStackTrace();
                        }
                    }


                    //サービス終了
                    if (prefs.getInt("notifi_pattern", 1) == 3 || prefs.getInt("notifi_pattern", 1) == 2) {
                        try {
                            Intent notifiIntent = new Intent(context.getApplicationContext(), NotifiService.class);
                            context.stopService(notifiIntent);
                        } catch (Exception e2) {
                            e2.getStackTrace();
                        }
                    }


                    //OFF
                    try {
                            // FilterService passes out_animation on to Access so the filter fades
                            // out.
                            Intent filterIntent = new Intent(context.getApplicationContext(), FilterService.class);
                            filterIntent.putExtra("out_animation", true);
                            filterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startService(filterIntent);
                    } catch (Exception e2) {
                        e2.getStackTrace();
                    }



                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("filter_animation_tyuu", false);
                            editor.apply();

                        }
                    }, 600);






                    //アプリのフォアグランドへ
                    try {
                        if (prefs.getBoolean("app_foreground", true)) {
                            Intent mainIntent = new Intent(context.getApplicationContext(), MainActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(mainIntent);
                        }
                    } catch (Exception e3) {
                        e3.getStackTrace();
                    }


                    if (prefs.getBoolean("app_betsu", false) && prefs.getBoolean("home_hyoujityuu", false)) {

                        // "dousatyuu" was just set false on this path, so the value copied here is
                        // false.
                        if (prefs.getBoolean("dousatyuu", false)) {
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putBoolean("app_betsu_jikkoumae_dousatyuu", true);
                            ed.apply();
                        } else {
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putBoolean("app_betsu_jikkoumae_dousatyuu", false);
                            ed.apply();
                        }

                    }


                    //ウィジェットを開始
                    try {
                        Intent widgetIntent = new Intent(context.getApplicationContext(), WidgetService.class);
                        context.startService(widgetIntent);
                    } catch (Exception eww) {
                        eww.getStackTrace();
                    }


                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Intent serviceIntent = new Intent(context.getApplicationContext(), QuickSettingTileService.class);
                            context.startService(serviceIntent);

                        }
                    } catch (Exception ep) {
                        ep.getStackTrace();
                    }

                }
            }

        }
        } catch (Exception e2) {
            e2.getStackTrace();
        }
    }

}
