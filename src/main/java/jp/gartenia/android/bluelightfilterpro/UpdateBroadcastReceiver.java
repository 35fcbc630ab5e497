/*
 * Reacts only to ACTION_MY_PACKAGE_REPLACED, which the system sends to the app after it is
 * updated, and ignores every other action. It restores background work from the saved "app"
 * preferences in a fixed order: the detection service, then start and end timer scheduling, then
 * either the filter through RebootTimerService or an off-state notification. On Android O and
 * later, services are started with startForegroundService; on older versions, with startService or
 * the alarm schedulers.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import alarm.BootAlarmScheduler;
import alarm.EndAlarmScheduler;

public class UpdateBroadcastReceiver extends BroadcastReceiver {

    /**
     * Both fields are overwritten on every onReceive and hold nothing between broadcasts.
     */
    private SharedPreferences prefs = null;
    Context context;

    @Override
    public void onReceive(Context sContext, Intent intent) {

        String currentAction = intent.getAction();
        context = sContext;
        prefs = sContext.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(currentAction)) {
            try {

                // DetectService starts only when app_betsu is true and detect_by_accessibility is
                // false. Both default to true, so when both keys are missing the test is true &&
                // !true, which is false.
                if (prefs.getBoolean("app_betsu", true)&&!prefs.getBoolean("detect_by_accessibility", true)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(new Intent(
                                context.getApplicationContext(), DetectService.class));
                    } else {
                        context.startService(new Intent(
                                context.getApplicationContext(), DetectService.class));
                    }
                }

                // Starts the start and end timer scheduling with the same extras TimerActivity
                // sends. Nothing is stopped first here.
                if (prefs.getBoolean("timer_dousa", false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent intent1 = new Intent(context.getApplicationContext(), AlarmSetOreoService.class);
                        intent1.putExtra("REQUEST_CODE", 1);
                        intent1.putExtra("initial_set", true);
                        context.startForegroundService(intent1);
                    } else {
                        try {
                            new BootAlarmScheduler(context).setAlarm();
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent endIntent = new Intent(context.getApplicationContext(), AlarmEndOreoService.class);
                        endIntent.putExtra("REQUEST_CODE", 1);
                        endIntent.putExtra("initial_set", true);
                        context.startForegroundService(endIntent);
                    } else {
                        try {
                            new EndAlarmScheduler(context.getApplicationContext()).setAlarm();
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                    }
                }

                //filter
                if (prefs.getBoolean("dousatyuu", true)) {
                    // Foregroundサービス開始
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent intent1 = new Intent(context.getApplicationContext(), RebootTimerService.class);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startForegroundService(intent1);
                        } else {
                            Intent intent1 = new Intent(context.getApplicationContext(), RebootTimerService.class);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startService(intent1);
                        }
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                } else {
                    // When the filter is off, the off-state notification is posted only when
                    // notifi_pattern is 1, which is also its default.
                    if (prefs.getInt("notifi_pattern", 1) == 1) {
                        try {
                            // 通知
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Intent notifiIntent = new Intent(context.getApplicationContext(), NotifiService.class);
                                notifiIntent.putExtra("filter_on", false);
                                notifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startForegroundService(notifiIntent);
                            } else {
                                Intent notifiIntent = new Intent(context.getApplicationContext(), NotifiService.class);
                                notifiIntent.putExtra("filter_on", false);
                                notifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startService(notifiIntent);
                            }
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                    }
                }


            } catch (Exception ex) {
                ex.getStackTrace();
            }


        }
    }

}
