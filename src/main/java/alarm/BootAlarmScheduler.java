package alarm;

import android.content.Context;

import jp.gartenia.android.bluelightfilterpro.MyAlarmService;

/**
 * The timer's daily start alarm below Android O: starts MyAlarmService at "timer_start_hour" and
 * "timer_start_min".
 */
public class BootAlarmScheduler extends DailyAlarmScheduler {
    /**
     * The alarm is matched by service and request code, not by instance.
     */
    public BootAlarmScheduler(Context context) {
        super(context, "timer_start", MyAlarmService.class);
    }
}
