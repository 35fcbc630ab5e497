/*
 * On each start, a background thread sends the broadcast with the end action that
 * MyAlarmNotificationReceiver handles, and then stops the service. START_NOT_STICKY means the
 * system does not recreate it after a kill.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class MyAlarmService_end extends Service {


    private SharedPreferences prefs = null;


    Runnable runnable_end = new Runnable() {

        public void run() {

            try {

                prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);

                    Intent intent = new Intent();
                    intent.setAction("jp.gartenia.android.bluelightfilterpro_MyAlarmAction_end");
                    // The end action string must match the one MyAlarmNotificationReceiver checks
                    // for the end of the timer.
                    sendBroadcast(intent);

                // stopSelf() with no start id ends the service as soon as the broadcast has been
                // sent, whatever starts are still pending.
                stopSelf();
            }catch (Exception e){ e.getStackTrace(); }


        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { try {
        new Thread(null, runnable_end, "MyAlarmServiceThread_end").start();
    }catch (Exception e) {
        e.getStackTrace();
    }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {return null;}

    @Override
    public void onCreate() {super.onCreate();}
}
