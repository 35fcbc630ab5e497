/*
 * Reports whether the app holds each of several runtime permissions, special settings grants and
 * an accessibility service, and treats a grant as present on SDK levels that lack it.
 * checkPermissions combines the checks the caller asks for and writes the result into the shared
 * static permissionMissing flag. Its overlay check also reads promptPending and lastPromptTime, so
 * a recent prompt holds that check back. Helpers build a minimum-priority notification whose tap
 * opens MP_NotifiSettingActivity100. They also open the accessibility settings aimed at the same
 * package/serviceClass.Access component that isAccessibilityServiceEnabled looks for.
 */
package permissions2;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Iterator;

import jp.gartenia.android.bluelightfilterpro.R;
import jp.gartenia.android.lib_mypermission.MP_NotifiSettingActivity100;

public class PermissionChecker {

    /**
     * Epoch milliseconds of the last permission prompt; checkPermissions compares it with the
     * current time using a 20000 ms window.
     */
    public static long lastPromptTime = 0;
    /**
     * Result of the latest checkPermissions call; it is reset to false at the start of each call,
     * so it reflects only that call's requested checks.
     */
    public static boolean permissionMissing = false;
    /**
     * While this is true and the last prompt is under 20 seconds old, checkPermissions does not
     * flag a missing overlay grant.
     */
    public static boolean promptPending = false;

    /**
     * BLUETOOTH_CONNECT exists only from S, so below M and on M through R this returns true
     * without checking anything.
     */
    public static boolean hasBluetoothPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public static boolean hasLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static boolean hasAllFilesAccess(Context context) {
        // isExternalStorageManager reports the all-files (MANAGE_EXTERNAL_STORAGE) grant, which
        // exists from R.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        // Below R there is no all-files access mode, so it counts as granted.
        return true;
    }

    /**
     * From TIRAMISU, POST_NOTIFICATIONS is a runtime permission; on earlier levels the app's
     * notification on/off setting is used instead.
     */
    public static boolean hasNotificationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return androidx.core.content.ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED;
        } else {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }

    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.canDrawOverlays(context);
        }
    }

    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * WRITE_SETTINGS is a special grant that Settings.System.canWrite reports from M; before M it
     * is treated as granted.
     */
    public static boolean canWriteSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(context);
        } else {
            return true;
        }
    }

    /**
     * Each boolean enables one check and a false flag skips it; any enabled check that fails sets
     * permissionMissing, which is returned. accessibilityServiceClass is read only when
     * checkAccessibility is true.
     */
    public static boolean checkPermissions(Context context, boolean checkOverlay, boolean checkUsageStats, boolean checkWriteSettings, boolean checkStorage, boolean checkLocation, boolean checkBluetooth, boolean checkAllFiles, boolean checkAccessibility, String accessibilityServiceClass, boolean checkNotifications) {
        permissionMissing = false;

        // The overlay grant is flagged only when it is missing and either no prompt is pending or
        // the prompt is stale. With lastPromptTime 1000 and now 15000, 21000 < 15000 is false, so
        // a pending prompt suppresses the flag; at now 22000 it is flagged.
        if (!checkOverlay) {

        } else if (!canDrawOverlays(context) && (!promptPending || lastPromptTime + 20000 < System.currentTimeMillis())) {
            permissionMissing = true;
        }
        if (!checkUsageStats) {

        } else if (!hasUsageStatsPermission(context)) {
            permissionMissing = true;
        }
        if (!checkWriteSettings) {

        } else if (!canWriteSettings(context)) {
            permissionMissing = true;
        }

        if (!checkStorage) {

        } else if (!hasStoragePermission(context)) {
            permissionMissing = true;
        }
        if (!checkLocation) {

        } else if (!hasLocationPermission(context)) {
            permissionMissing = true;
        }
        if (!checkBluetooth) {

        } else if (!hasBluetoothPermission(context)) {
            permissionMissing = true;
        }
        if (!checkAllFiles) {

        } else if (!hasAllFilesAccess(context)) {
            permissionMissing = true;
        }

        if (!checkAccessibility) {

        } else if (!isAccessibilityServiceEnabled(context, accessibilityServiceClass)) {
            permissionMissing = true;
        }
        // This runs the same test as hasNotificationPermission, written inline and negated.
        if (!checkNotifications) {

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED : !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            permissionMissing = true;
        }

        return permissionMissing;
    }

    /**
     * Returns the user-visible app label, or an empty string when the package is not found;
     * openAccessibilitySettings puts this label into its toast text.
     */
    public static String getAppLabel(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return packageManager.getApplicationLabel(applicationInfo).toString();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static NotificationCompat.Builder buildNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On O and later a notification must post to an existing channel; the builder below must
        // use this same channel id string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.mp_ff2);
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_id_0111111", name, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setDescription(context.getString(R.string.mp_ff3));
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "my_channel_id_0111111");
        // setWhen(0) gives a fixed timestamp instead of the time the notification is posted.
        builder.setWhen(0);
        builder.setSmallIcon(R.drawable.mp_small_button_icon);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setContentTitle(context.getString(R.string.mp_ff4));
        builder.setContentText(context.getString(R.string.mp_ff5));

        Intent intent = new Intent(context, MP_NotifiSettingActivity100.class);
        // With request code 0 and a fixed intent, repeated calls resolve to the same
        // PendingIntent; from S a mutability flag such as FLAG_MUTABLE must be given.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        return builder;
    }

    /**
     * Only MODE_ALLOWED counts as granted, so MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all give
     * false; checkOpNoThrow returns a mode instead of throwing.
     */
    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int checkMode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
        if (checkMode == AppOpsManager.MODE_ALLOWED) {
            return true;
        }
        return false;
    }

    /**
     * Tries a Samsung-specific accessibility screen first. If no activity resolves it, the method
     * shows a hint toast on Samsung or Xiaomi devices and falls back to the generic accessibility
     * settings. Any exception, including one from startActivity, is caught and dropped.
     */
    public static void openAccessibilitySettings(Context context, String serviceClass) {
        try {
            Intent intent = new Intent("com.samsung.accessibility.installed_service");
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                // The brand match is a case-sensitive substring test on both BRAND and
                // MANUFACTURER.
                if (Build.BRAND.contains("samsung") || Build.MANUFACTURER.contains("samsung")) {
                    try {
                        Toast.makeText(context,
                                context.getString(R.string.mp_sp4, getAppLabel(context, context.getPackageName()), context.getString(R.string.mp_sp3)),
                                Toast.LENGTH_LONG).show();

                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                } else {
                    if (Build.BRAND.contains("Xiaomi") || Build.MANUFACTURER.contains("Xiaomi")) {
                        try {
                            Toast.makeText(context,
                                    context.getString(R.string.mp_sp4, getAppLabel(context, context.getPackageName()), context.getString(R.string.mp_sp11)),
                                    Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
                intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            }

            Bundle bundle = new Bundle();
            // Builds the same component string that isAccessibilityServiceEnabled matches; for
            // example, package pkg with class Svc gives pkg/Svc.Access. It is passed both as a
            // direct extra and inside a Bundle under the settings fragment-argument keys.
            String serviceComponent = context.getPackageName() + "/" + serviceClass + ".Access";
            bundle.putString(":settings:fragment_args_key", serviceComponent);
            intent.putExtra(":settings:fragment_args_key", serviceComponent);
            intent.putExtra(":settings:show_fragment_args", bundle);
            // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
            // clears that task before the activity starts.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Returns true only when accessibility is enabled system-wide and the colon-separated
     * ENABLED_ACCESSIBILITY_SERVICES list holds an exact package/serviceClass.Access entry. A
     * missing list is treated as empty, and any exception gives false.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, String serviceClass) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // The default of 0 means an absent setting counts as disabled.
            if (Settings.Secure.getInt(contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1) {
                String secureSetting = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

                TextUtils.SimpleStringSplitter stringSplitter = new TextUtils.SimpleStringSplitter(':');
                if (secureSetting == null) {
                    secureSetting = "";
                }
                stringSplitter.setString(secureSetting);
                Iterator<String> iterator = stringSplitter.iterator();

                while (iterator.hasNext()) {
                    // equals is exact and case-sensitive, so a short-form entry such as
                    // pkg/.Svc.Access does not match.
                    if (iterator.next().equals(context.getPackageName() + "/" + serviceClass + ".Access")) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

}
