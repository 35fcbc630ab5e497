/*
 * Drives the support and review screens that MainActivity opens. One test reaches SupportActivity
 * through the recovery row and checks what each row does: a share chooser, the store page, a mail
 * chooser with device details, and closing. The other tests set the reviewtime preference relative
 * to the current time and press back on MainActivity, checking that Review opens only after more
 * than a full day and only while reviewzumi is false, and that both Review buttons set reviewzumi
 * and finish, the second one also opening the store.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportReviewTest {
    @Rule
    public final ServiceHost host = new ServiceHost();

    /** Taps a support row (the ripple hands the tap to its child) and lets its 200 ms delay pass; returns what it started. */
    Intent tap(SupportActivity support, int id) {
        ((ViewGroup) support.findViewById(id)).getChildAt(0).performClick();
        // Each row acts only after 200 ms, so the clock is advanced by exactly that much before
        // the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void supportScreenSharesOpensTheStoreMailsSupportAndCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This clears whatever setup started, so the next read is the recovery row's activity.
        shadowOf(host.app).clearNextStartedActivities();
        main.findViewById(R.id.recovery_layout).performClick();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), opened.getComponent().getClassName());
        // SupportActivity is built from the very intent MainActivity started.
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, opened).setup().get();

        Intent share = tap(support, R.id.ripple1);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the real send intent under EXTRA_INTENT, and its text must be the app
        // name, a newline, then the Play Store URL ending in the package name.
        String text = share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(support.getString(R.string.app_name) + "\nhttps://play.google.com/store/apps/details?id=" + host.app.getPackageName(), text);

        Intent store = tap(support, R.id.ripple2);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());

        Intent mail = tap(support, R.id.ripple4);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        // Passing the body as the failure message prints the whole mail text if any of the three
        // parts is missing.
        assertTrue(body, body.contains(Build.MODEL) && body.contains("API: " + Build.VERSION.SDK_INT) && body.contains("App Version: 1.0"));

        assertFalse(support.isFinishing());
        // ripple0 starts no activity; what matters is that it finishes the screen.
        tap(support, R.id.ripple0);
        assertTrue(support.isFinishing());
    }

    @Test
    public void backADayAfterReviewTimeOpensReviewWhoseButtonsBothEndIt() {
        // 86400001 ms is one day plus one millisecond, just past the threshold.
        host.prefs().edit().putLong("reviewtime", System.currentTimeMillis() - 86400001L).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(host.app).clearNextStartedActivities();
        // Pressing back on MainActivity is where reviewtime is checked.
        main.onBackPressed();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Review.class.getName(), opened.getComponent().getClassName());

        Review later = Robolectric.buildActivity(Review.class, opened).setup().get();
        // Back alone must not close Review.
        later.onBackPressed();
        assertFalse(later.isFinishing());
        // button1 sets reviewzumi and finishes without starting any activity.
        later.findViewById(R.id.button1).performClick();
        assertTrue(later.isFinishing());
        assertTrue(host.prefs().getBoolean("reviewzumi", false));
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // Resetting the flag gives the second Review the same starting state as the first.
        host.prefs().edit().putBoolean("reviewzumi", false).commit();
        Review rate = Robolectric.buildActivity(Review.class, opened).setup().get();
        rate.findViewById(R.id.button2).performClick();
        assertTrue(rate.isFinishing());
        assertTrue(host.prefs().getBoolean("reviewzumi", false));
        assertEquals("market://details?id=" + host.app.getPackageName(), shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void reviewWaitsAFullDayAndStopsOnceDone() {
        // This is one day minus one second ago, so 86399 s have passed; together with the value in
        // the previous test, this places the threshold between these two times.
        host.prefs().edit().putLong("reviewtime", System.currentTimeMillis() - 86400000L + 1000).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(host.app).clearNextStartedActivities();
        main.onBackPressed();
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // A reviewtime of 0 is long past, yet reviewzumi true must still keep Review closed.
        host.prefs().edit().putLong("reviewtime", 0).putBoolean("reviewzumi", true).commit();
        main.onBackPressed();
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }
}
