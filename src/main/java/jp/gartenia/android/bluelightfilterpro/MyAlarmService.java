/*
 * On each start, a background thread sends the broadcast with the start action that
 * MyAlarmNotificationReceiver handles, and then stops the service. START_NOT_STICKY means the
 * system does not recreate it after a kill.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class MyAlarmService extends Service {


    private SharedPreferences prefs = null;


    Runnable runnable = new Runnable() {

        public void run() {

            try {

                prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);

                Intent intent = new Intent();
                intent.setAction("jp.gartenia.android.bluelightfilterpro_MyAlarmAction");
                // The intent carries only an action. It reaches receivers registered for that
                // action string.
                sendBroadcast(intent);


                // stopSelf() with no start id stops the service even if more starts are queued.
                stopSelf();
            }catch (Exception e){ e.getStackTrace(); }


        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { try {
        new Thread(null, runnable, "MyAlarmServiceThread").start();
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
