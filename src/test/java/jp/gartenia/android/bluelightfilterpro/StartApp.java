/*
 * Launches whichever activity the manifest marks as MAIN/LAUNCHER and prints a text summary of the
 * main screen: the app name and launcher class, whether the filter switch shows its on image, each
 * of the four image buttons' content descriptions with hidden ones marked, and the support label.
 * It asserts nothing, so it fails only if launching or a lookup throws.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: opens the activity that the manifest names as MAIN/LAUNCHER, as a
 * phone's launcher would, with Robolectric as the Android host, and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER entry, so the activity class comes
        // from the manifest rather than being named here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ImageView switchImage = activity.findViewById(R.id.dousa_switch);
        // The switch counts as ON only when its drawable was created from R.mipmap.onswitch2; any
        // other drawable prints OFF.
        boolean on = shadowOf(switchImage.getDrawable()).getCreatedFromResId() == R.mipmap.onswitch2;
        System.out.println("== " + context.getString(R.string.app_name) + " (" + launcher.getName() + ")");
        System.out.println("filter switch: " + (on ? "ON" : "OFF"));
        for (int id : new int[]{R.id.img1, R.id.img2, R.id.img3, R.id.img4}) {
            View button = activity.findViewById(id);
            // isShown() is false when the view or any ancestor is not visible.
            System.out.println("button: " + button.getContentDescription() + (button.isShown() ? "" : " (hidden)"));
        }
        // The support label is read from its string resource, not from a view.
        System.out.println("button: " + context.getString(R.string.label_support));
    }
}
