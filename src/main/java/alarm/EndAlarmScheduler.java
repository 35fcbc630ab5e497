package alarm;

import android.content.Context;

import jp.gartenia.android.bluelightfilterpro.MyAlarmService_end;

/**
 * The timer's daily end alarm below Android O: starts MyAlarmService_end at "timer_end_hour" and
 * "timer_end_min".
 */
public class EndAlarmScheduler extends DailyAlarmScheduler {
    /**
     * Same request code as the start alarm; the different service keeps them apart.
     */
    public EndAlarmScheduler(Context context) {
        super(context, "timer_end", MyAlarmService_end.class);
    }
}
