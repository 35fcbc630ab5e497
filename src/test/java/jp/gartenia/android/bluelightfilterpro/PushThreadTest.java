/*
 * Checks four behaviours under Robolectric, with ServiceHost as the rule:
 * MyFirebaseMessagingService posts a notification only for a message that carries both data and a
 * notification part, and that notification opens MainActivity; MainActivity launched with a
 * click_action extra goes straight to that package's store page and skips its normal setup; and
 * NamedThreadFactory names its threads, runs tasks at default priority and rejects a null name.
 * Each test reads its results from Robolectric shadows of the notification manager, the
 * application and the process.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

import threading.NamedThreadFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushThreadTest {
    @Rule
    public final ServiceHost host = new ServiceHost();

    /**
     * The notifications the service posted are read through this manager's shadow.
     */
    NotificationManager notifications() {
        return host.app.getSystemService(NotificationManager.class);
    }

    @Test
    public void pushMessageWithDataShowsItsTitleAndBodyOpeningTheMainScreen() {
        // The service is built and created directly, not through ServiceHost, because
        // onMessageReceived is called by hand instead of through a start intent.
        ServiceController<MyFirebaseMessagingService> controller = Robolectric.buildService(MyFirebaseMessagingService.class).create();
        // One data entry plus a notification part is the only case shown to post anything.
        controller.get().onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("k", "v"), new RemoteMessage.Notification("News", "A new version is out")));
        // The messaging service stops once the message is handled; the notification stays.
        controller.destroy();

        // Exactly one notification must remain after destroy(), so stopping the service does not
        // take it away.
        assertEquals(1, shadowOf(notifications()).size());
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new version is out", shown.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent recovers the Intent inside the notification's PendingIntent, so the tap
        // target is checked without firing it.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void pushMessageWithoutDataOrWithoutNotificationPartShowsNothing() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // An empty data map with a notification part is the first case that must post nothing.
        service.onMessageReceived(new RemoteMessage("sender", Collections.emptyMap(), new RemoteMessage.Notification("News", "Body")));
        // Data without a notification part is the second case; with both calls made the count must
        // still be zero, so either gap alone suppresses the notification.
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("k", "v"), null));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void clickActionOpensThatPackagesStorePageAndSetsNothingUp() {
        Intent launch = new Intent(host.app, MainActivity.class).putExtra("click_action", "com.example.reader");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        Intent store = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.reader"), store.getData());
        // No switch view, no dousatyuu preference and no started service together show that the
        // activity leaves before building its screen.
        assertNull(main.findViewById(R.id.dousa_switch));
        assertFalse(host.prefs().contains("dousatyuu"));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void namedThreadFactoryNamesThreadsRunsTasksAtDefaultPriorityAndRefusesNoName() throws Exception {
        // The two-slot array carries the name and priority out of the lambda, and join() below
        // makes those writes visible before the asserts read them.
        Object[] seen = new Object[2];
        Thread thread = new NamedThreadFactory("filter-worker").newThread(() -> {
            seen[0] = Thread.currentThread().getName();
            seen[1] = Process.getThreadPriority(Process.myTid());
        });
        // As if the thread had started at a lowered priority, which Android threads inherit.
        Process.setThreadPriority((int) thread.getId(), Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        thread.join();
        assertEquals("filter-worker", seen[0]);
        // The priority was lowered to background before start, so reading the default here means
        // the factory's thread sets it back before running the task.
        assertEquals(Process.THREAD_PRIORITY_DEFAULT, seen[1]);

        try {
            // fail() is reached only if the constructor accepts null; the expected path is a
            // NullPointerException carrying exactly this message.
            new NamedThreadFactory(null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Name must not be null", e.getMessage());
        }
    }
}
