/*
 * Checks under Robolectric that the package's launcher intent opens MainActivity, that its four
 * image buttons and recovery layout are shown and have click listeners, and that the switch image
 * follows the "dousatyuu" preference: off by default, and on once the preference is true and
 * initViews runs again.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launcherOpensMainScreenWhoseSwitchFollowsTheFilterState() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        for (int id : new int[]{R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.recovery_layout}) {
            assertTrue(activity.findViewById(id).isShown());
            assertTrue(activity.findViewById(id).hasOnClickListeners());
        }
        ImageView switchImage = activity.findViewById(R.id.dousa_switch);
        assertEquals(R.mipmap.offswitch2, shadowOf(switchImage.getDrawable()).getCreatedFromResId());

        // initViews runs again on the activity that is already built, so the same switchImage is
        // read after the preference changes.
        app.getSharedPreferences("app", 0).edit().putBoolean("dousatyuu", true).commit();
        activity.initViews();
        assertEquals(R.mipmap.onswitch2, shadowOf(switchImage.getDrawable()).getCreatedFromResId());
    }
}
