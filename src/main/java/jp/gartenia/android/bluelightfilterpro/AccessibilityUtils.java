/*
 * Opens the accessibility settings screen and checks whether the app's own accessibility service
 * is switched on. That service is identified by its full flattened component name ending in
 * ".Access". WidgetService calls isAccessibilityServiceEnabled before it toggles anything.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

class AccessibilityUtils {
    public static void openAccessibilitySettings(final Context context) {
        try {
            // A vendor-specific action is tried first. When no activity on the device resolves it,
            // the standard accessibility settings action is used instead.
            Intent intent = new Intent("com.samsung.accessibility.installed_service");
            if(intent.resolveActivity(context.getPackageManager()) == null) {
                intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            }
            final Bundle bundle = new Bundle();
            final String showArgs = "jp.gartenia.android.bluelightfilterpro/jp.gartenia.android.bluelightfilterpro.Access";
            bundle.putString(":settings:fragment_args_key", showArgs);
            // The component name is passed twice: once as a direct extra, and once inside a bundle
            // under the show-fragment-args key.
            intent.putExtra(":settings:fragment_args_key", showArgs);
            intent.putExtra(":settings:show_fragment_args", bundle);
            // NEW_TASK lets this start from a non-activity context such as a service, and
            // CLEAR_TASK drops whatever the target task already held. Any failure, such as no
            // matching activity, is caught, and the method returns without effect.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    public static boolean isAccessibilityServiceEnabled(final Context context) {
        try {
            final ContentResolver resolver = context.getContentResolver();
            final int enabled = Settings.Secure.getInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0);
            // The service list is read only when accessibility as a whole is on (value 1). A value
            // of 0 or a missing setting returns false.
            if (enabled == 1) {
                String list = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
                if (list == null) {
                    list = "";
                }
                splitter.setString(list);
                // The list is colon-separated, and each entry must equal the full component name
                // exactly. For example, "x.y/x.y.Svc:<this component>" matches on its second
                // entry. A null list becomes empty and yields false.
                for (String service : splitter) {
                    if (service.equals("jp.gartenia.android.bluelightfilterpro/jp.gartenia.android.bluelightfilterpro.Access")) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            e.getStackTrace();
        }
        return false;
    }
}
