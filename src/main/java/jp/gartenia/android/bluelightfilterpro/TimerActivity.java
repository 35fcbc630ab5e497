/*
 * A settings screen for a daily timer: the user switches it on or off and picks a start time and
 * an end time. onCreate opens the "app" preferences before calling initViews, because initViews
 * reads them at once. The times are stored as hour and minute int pairs under the timer_start_*
 * and timer_end_* keys, and the switch is the timer_dousa flag. While the flag is on, saving a new
 * time stops and then restarts the matching scheduling: a foreground service on Android O and
 * later, or an alarm scheduler on older versions. The switch starts or stops both sides together.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import com.balysv.materialripple.MaterialRippleLayout;

import alarm.BootAlarmScheduler;
import alarm.EndAlarmScheduler;

public class TimerActivity extends FragmentActivity {

    MaterialRippleLayout backRipple;
    MaterialRippleLayout toggleRipple;
    MaterialRippleLayout startTimeRipple;
    MaterialRippleLayout endTimeRipple;
    ImageView onOffIcon;
    TextView startTimeText;
    TextView endTimeText;
    /**
     * Stays null until onCreate assigns it. Calling initViews earlier would throw on the first
     * read, and the outer catch would leave the views only partly bound.
     */
    private SharedPreferences prefs = null;
    /**
     * Both dialogs are built once in initViews. Each starts at the time that was stored when the
     * activity was created.
     */
    TimePickerDialog startTimePicker = null;
    TimePickerDialog endTimePicker = null;

    /**
     * These are read from prefs in initViews and used only as the dialogs' initial times. The
     * onTimeSet callbacks save new values to prefs but do not update these fields.
     */
    int startHour = 0;
    int startMinute = 0;
    int endHour = 0;
    int endMinute = 0;

    public void initViews() {

        try {

            backRipple = (MaterialRippleLayout) findViewById(R.id.ripple0);
            toggleRipple = (MaterialRippleLayout) findViewById(R.id.ripple1);
            startTimeRipple = (MaterialRippleLayout) findViewById(R.id.ripple2);
            endTimeRipple = (MaterialRippleLayout) findViewById(R.id.ripple3);
            onOffIcon = (ImageView) findViewById(R.id.onoff1);
            startTimeText = (TextView) findViewById(R.id.text2);
            endTimeText = (TextView) findViewById(R.id.text3);

            // The same flag is tested twice with opposite conditions, so exactly one icon is set.
            // A missing key counts as off.
            if (prefs.getBoolean("timer_dousa", false)) {
                onOffIcon.setImageResource(R.mipmap.onswitch);
            }
            if (!prefs.getBoolean("timer_dousa", false)) {
                onOffIcon.setImageResource(R.mipmap.offswitch);
            }
            startHour = prefs.getInt("timer_start_hour", 0);
            startMinute = prefs.getInt("timer_start_min", 0);

            // Pads to two digits, so 7 becomes "07" and 12 stays "12". Hour 7 and minute 5 show as
            // "07:05".
            String startHourString = startHour < 10 ? "0" + startHour : String.valueOf(startHour);
            String startminString = startMinute < 10 ? "0" + startMinute : String.valueOf(startMinute);
            startTimeText.setText(startHourString + ":" + startminString);
            // The final argument true gives a 24-hour picker, which matches the stored 0–23 hour.
            startTimePicker = new TimePickerDialog(TimerActivity.this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                    try {
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("timer_start_hour", hourOfDay);
                        editor.putInt("timer_start_min", minute);
                        editor.apply();

                        String  hourString1 = hourOfDay < 10 ? "0" + hourOfDay : String.valueOf(hourOfDay);
                        String minuteString1 = minute < 10 ? "0" + minute : String.valueOf(minute);

                        startTimeText.setText(hourString1+":"+minuteString1);

                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }

                    // When the timer is off, the new time is only stored. It takes effect once the
                    // switch is turned on, which starts scheduling.
                    if (prefs.getBoolean("timer_dousa", false)) {

                        // The old start scheduling is stopped before the new one is started. On O
                        // and later that means stopping AlarmSetOreoService; below O the
                        // scheduler's alarm is cancelled.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent stopIntent = new Intent(getApplication(), AlarmSetOreoService.class);
                            stopService(stopIntent);
                        } else {
                            try {
                                new BootAlarmScheduler(getApplicationContext()).cancelAlarm();
                            } catch (Exception ex) {
                                ex.getStackTrace();
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent intent1 = new Intent(getApplication(), AlarmSetOreoService.class);
                            // These extras, REQUEST_CODE 1 and initial_set true, are the same ones
                            // the switch handler and UpdateBroadcastReceiver send.
                            intent1.putExtra("REQUEST_CODE", 1);
                            intent1.putExtra("initial_set", true);
                            // A service started with startForegroundService must call
                            // startForeground soon after, or the system stops the app.
                            startForegroundService(intent1);
                        } else {
                            try {
                                new BootAlarmScheduler(getApplicationContext()).setAlarm();
                            } catch (Exception ex) {
                                ex.getStackTrace();
                            }
                        }
                    }

                }

            }, startHour, startMinute, true);

            endHour = prefs.getInt("timer_end_hour", 0);
            endMinute = prefs.getInt("timer_end_min", 0);

            String endHourString = endHour < 10 ? "0" + endHour : String.valueOf(endHour);
            String endminString = endMinute < 10 ? "0" + endMinute : String.valueOf(endMinute);
            endTimeText.setText(endHourString+":"+endminString);

            // Mirrors the start picker, but uses the timer_end_* keys, AlarmEndOreoService and
            // EndAlarmScheduler.
            endTimePicker = new TimePickerDialog(TimerActivity.this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("timer_end_hour", hourOfDay);
                        editor.putInt("timer_end_min", minute);
                        editor.apply();

                        String  hourString1 = hourOfDay < 10 ? "0" + hourOfDay : String.valueOf(hourOfDay);
                        String minuteString1 = minute < 10 ? "0" + minute : String.valueOf(minute);

                        endTimeText.setText(hourString1+":"+minuteString1);

                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }

                    // Restarts only the end side; the start scheduling is left as it was.
                    if (prefs.getBoolean("timer_dousa", false)) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent stopIntent = new Intent(getApplication(), AlarmEndOreoService.class);
                            stopService(stopIntent);
                        } else {
                            try {
                                new EndAlarmScheduler(getApplicationContext()).cancelAlarm();
                            } catch (Exception ex) {
                                ex.getStackTrace();
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent intent1 = new Intent(getApplication(), AlarmEndOreoService.class);
                            intent1.putExtra("REQUEST_CODE", 1);
                            intent1.putExtra("initial_set", true);
                            startForegroundService(intent1);
                        } else {
                            try {
                                new EndAlarmScheduler(getApplicationContext()).setAlarm();
                            } catch (Exception ex) {
                                ex.getStackTrace();
                            }
                        }
                    }
                }

            }, endHour, endMinute, true);

            // Flips timer_dousa, swaps the icon, and then stops or starts the start and end
            // scheduling together.
            toggleRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        // Turning off saves false first, then stops the start side and then the
                        // end side. Each pre-O cancel has its own catch, so a failure in one does
                        // not skip the other.
                        if (prefs.getBoolean("timer_dousa", false)) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("timer_dousa", false);
                            editor.apply();
                            onOffIcon.setImageResource(R.mipmap.offswitch);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Intent stopIntent = new Intent(getApplication(), AlarmSetOreoService.class);
                                stopService(stopIntent);
                            } else {
                                try {
                                    new BootAlarmScheduler(getApplicationContext()).cancelAlarm();
                                } catch (Exception ex) {
                                    ex.getStackTrace();
                                }
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Intent endintent = new Intent(getApplication(), AlarmEndOreoService.class);
                                stopService(endintent);
                            } else {
                                try {
                                    new EndAlarmScheduler(getApplicationContext()).cancelAlarm();
                                } catch (Exception ex) {
                                    ex.getStackTrace();
                                }
                            }
                        } else {
                            // Turning on saves true before any scheduling starts, so the stored
                            // flag is on even if starting fails.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("timer_dousa", true);
                            editor.apply();
                            onOffIcon.setImageResource(R.mipmap.onswitch);
                            // On O and later both starts share this outer try. If starting the
                            // start service throws, the end service is not started.
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    Intent intent = new Intent(getApplication(), AlarmSetOreoService.class);
                                    intent.putExtra("REQUEST_CODE", 1);
                                    intent.putExtra("initial_set", true);
                                    startForegroundService(intent);
                                } else {
                                    try {
                                        new BootAlarmScheduler(getApplicationContext()).setAlarm();
                                    } catch (Exception ex) {
                                        ex.getStackTrace();
                                    }
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    Intent endIntent = new Intent(getApplication(), AlarmEndOreoService.class);
                                    endIntent.putExtra("REQUEST_CODE", 1);
                                    endIntent.putExtra("initial_set", true);
                                    startForegroundService(endIntent);
                                } else {
                                    try {
                                        new EndAlarmScheduler(getApplicationContext()).setAlarm();
                                    } catch (Exception ex) {
                                        ex.getStackTrace();
                                    }
                                }
                            } catch (Exception ex) {
                                ex.getStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }
            });

            // The dialog is shown 200 ms after the tap, through a Handler on the main thread's
            // looper.
            startTimeRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try {startTimePicker.show();}catch(Exception ex){ex.getStackTrace();}
                        }
                    }, 200);
                }
            });
            endTimeRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try {
                                endTimePicker.show();}catch(Exception ex){ex.getStackTrace();}
                        }
                    }, 200);
                }
            });
            // The back button closes the screen 200 ms after the tap.
            backRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try {
                                finish();}catch(Exception ex){ex.getStackTrace();}
                        }
                    }, 200);
                }
            });

        } catch (Exception ex) {
            ex.getStackTrace();
        }
    }

    /**
     * Passing 0 and 0 to overridePendingTransition closes the screen with no exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which is why it comes ahead of the
        // try.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {
            setContentView(R.layout.timer_activity);
            // UpService and UpdateBroadcastReceiver open the same "app" preferences file, so the
            // keys written here are the ones they read.
            prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
            initViews();
        } catch (Exception ex) {
            ex.getStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
