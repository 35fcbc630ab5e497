package jp.gartenia.android.bluelightfilterpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import alarm.BootAlarmScheduler;
import alarm.EndAlarmScheduler;


/**
 * Runs on boot and restores the per-app detection, the scheduled alarms and the filter or
 * notification state.
 */
public class StartupReceiver extends BroadcastReceiver {

    Context context = null;

    private SharedPreferences prefs = null;

    public StartupReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            this.context = context;
            prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);


                // The per-app detection service is started only when accessibility-based detection
                // is turned off. A missing "app_betsu" counts as enabled here, although
                // OnOffService treats it as disabled.
                if (prefs.getBoolean("app_betsu", true)) {

                    if (!prefs.getBoolean("detect_by_accessibility", true)) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            this.context.startForegroundService(new Intent(this.context.getApplicationContext(), DetectService.class));
                        } else {
                            this.context.startService(new Intent(this.context.getApplicationContext(), DetectService.class));
                        }
                    }
                }


                if (prefs.getBoolean("timer_dousa", false)) {
                    // On API 26 and above, alarms are set up through foreground services because
                    // receivers are given little time to run; older versions schedule them
                    // directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent intent1 = new Intent(this.context.getApplicationContext(), AlarmSetOreoService.class);
                        intent1.putExtra("REQUEST_CODE", 1);
                        intent1.putExtra("initial_set", true);
                        this.context.startForegroundService(intent1);
                    } else {
                        try {
                            BootAlarmScheduler scheduler = new BootAlarmScheduler(this.context);
                            scheduler.setAlarm();
                        }catch (Exception e){
                            e.getStackTrace();
                        }
                    }


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent intent1 = new Intent(this.context.getApplicationContext(), AlarmEndOreoService.class);
                        intent1.putExtra("REQUEST_CODE", 1);
                        intent1.putExtra("initial_set", true);
                        this.context.startForegroundService(intent1);
                    } else {
                        try {
                            EndAlarmScheduler e_scheduler = new EndAlarmScheduler(this.context.getApplicationContext());
                            e_scheduler.setAlarm();
                        }catch (Exception e){
                            e.getStackTrace();
                        }

                    }

                }


                // If the filter was on, restoring it is left to RebootTimerService, which waits 30
                // s after boot.
                if(prefs.getBoolean("dousatyuu", true)){

                    try {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

                            Intent serviceIntent = new Intent(this.context.getApplicationContext(), RebootTimerService.class);
                            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.context.startForegroundService(serviceIntent);


                        }else {

                            Intent serviceIntent = new Intent(this.context.getApplicationContext(), RebootTimerService.class);
                            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.context.startService(serviceIntent);


                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                }else {

                    // When the filter is off, only pattern 1 shows the off notification at boot;
                    // any other pattern does nothing further.
                    if( prefs.getInt("notifi_pattern",1) != 1 ) return;


                    try {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            Intent serviceIntentNotifi = new Intent(this.context.getApplicationContext(), NotifiService.class);
                            serviceIntentNotifi.putExtra("filter_on", false);
                            serviceIntentNotifi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.context.startForegroundService(serviceIntentNotifi);
                        }else {
                            Intent intent1 = new Intent(this.context.getApplicationContext(), NotifiService.class);
                            intent1.putExtra("filter_on", false);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.context.startService(intent1);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                }


        } catch (Exception e) {
            e.getStackTrace();
        }

    }

}
