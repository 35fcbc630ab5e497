/*
 * Runs the main screen of a screen-filter app. It seeds defaults and display measurements into the
 * shared "app" preferences, then wires buttons that toggle the filter, open the color and
 * notification dialogs, and launch other screens. The on/off state lives in the "dousatyuu"
 * preference. toggleFilter flips it and starts or stops NotifiService, FilterService,
 * WidgetService and QuickSettingTileService with intent extras that say what changed. A permission
 * round trip is tracked by awaitingPermission: the switch sets it before opening
 * MP_PermissionActivity, and onResume clears it and reruns toggleFilter according to the
 * permission check. The static fields appContext, switchImage and the permission dialog let the
 * static dialog fragments and helpers reach the current activity.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.balysv.materialripple.MaterialRippleLayout;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;
import permissions2.PermissionChecker;

/**
 * The view fields below are looked up again by initViews whenever a layout is set, so they point
 * at views of the most recently inflated portrait or landscape layout.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Holds this activity itself, not the application context; it is assigned in onCreate before
     * initViews. The static helpers and dialogs below depend on it, so it must be set before any
     * of them run.
     */
    static Context appContext;
    /**
     * Static so that toggleFilter, onDisableDialogDismissed and the static dialog code all update
     * the switch image of the layout bound most recently by initViews.
     */
    static ImageView switchImage;
    ImageView filterButton;
    ImageView notifiButton;
    ImageView appButton;
    ImageView timerButton;
    LinearLayout recoveryLayout;

    /**
     * Opened in onCreate, and again in onBackPressed, on the preference file "app", which the
     * dialogs and services also read. On the click_action launch path it is never assigned, so
     * later prefs calls in onResume and onStop throw and are absorbed by their catch blocks.
     */
    private SharedPreferences prefs = null;
    /**
     * Read from the launching intent's "click_action" extra. A non-null value makes onCreate open
     * a store page and skip building this screen.
     */
    String clickAction = null;
    /**
     * Set just before the switch opens MP_PermissionActivity. onResume reads and clears it to tell
     * a return from that screen apart from an ordinary resume.
     */
    boolean awaitingPermission = false;
    boolean pendingFlag = false;

    /**
     * Returns the full display size including system decoration areas, unlike Display.getSize,
     * which gives the area left for the app. The pre-P navigation bar measurement in onCreate
     * subtracts one from the other.
     */
    @SuppressLint("NewApi")
    private Point getRealScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point(0, 0);
        display.getRealSize(size);
        return size;
    }

    /**
     * Finds NotifiService by scanning the services the ActivityManager reports as running and
     * comparing fully qualified class names. Integer.MAX_VALUE means no cap on the list size. Any
     * exception, including a null appContext, yields false, which callers treat as not running and
     * answer by starting the service.
     */
    private static boolean isNotifiServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().equals("jp.gartenia.android.bluelightfilterpro.NotifiService")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Same scan as isNotifiServiceRunning, but the expected class name is built from
     * getPackageName() plus ".DetectService". It therefore matches only if that service's class
     * sits directly in the application package.
     */
    private boolean isDetectServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().equals(getPackageName() + ".DetectService")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
        return false;
    }

    /**
     * On API 33 and later, where notifications need a runtime grant, it checks POST_NOTIFICATIONS.
     * On earlier versions it falls back to whether notifications are enabled for the app. The
     * NotifiSelectDialog rows for patterns 1 and 2 call it before accepting a choice.
     */
    static boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return NotificationManagerCompat.from(appContext).areNotificationsEnabled();
    }

    /**
     * Called from Dexter's error listener when the permission request itself fails. It shows a
     * fixed short toast; the error detail is not displayed.
     */
    private static void showPermissionError(DexterError error) {
        Toast.makeText(appContext, "Error occurred! ", Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs when the accessibility dialog closes, whether by its button or by cancelling. It sets
     * the switch to the on image and writes dousatyuu true before opening accessibility settings.
     * The preference therefore already reads on while the user is away, although no filter service
     * was started on this path.
     */
    private void onDisableDialogDismissed(DialogInterface dialog) {
        try {
            switchImage.setImageResource(R.mipmap.onswitch2);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("dousatyuu", true);
            editor.apply();
            AccessibilityUtils.openAccessibilitySettings(appContext);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Kept in static fields so that requestNotificationPermission can test, through
     * isDialogShowing, whether its settings dialog is still on screen and skip a second request.
     */
    static AlertDialog.Builder permissionDialogBuilder;
    static AlertDialog permissionDialog;

    /**
     * Asks for POST_NOTIFICATIONS through Dexter with appContext. onSameThread delivers the
     * callbacks on the calling thread, which is the UI thread when called from the dialog rows.
     * Nothing happens while the earlier permanent-denial dialog is showing.
     */
    static void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isDialogShowing(permissionDialog)) {
            String permission = android.Manifest.permission.POST_NOTIFICATIONS;
            Dexter.withContext(appContext)
                    .withPermissions(permission)
                    .withListener(new MultiplePermissionsListener() {
                        @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                            report.areAllPermissionsGranted();
                            // Only a permanent denial produces UI here, because the system prompt
                            // can no longer appear. A grant or a one-time denial ends silently,
                            // and the user taps the pattern row again to apply the choice.
                            if (report.isAnyPermissionPermanentlyDenied()) {
                                try {
                                    permissionDialogBuilder = new AlertDialog.Builder(appContext);
                                    permissionDialogBuilder.setTitle(appContext.getString(R.string.str97));
                                    permissionDialogBuilder.setMessage(appContext.getString(R.string.str98));
                                    // The positive button cancels the dialog and opens this
                                    // package's app details settings screen, where the user can
                                    // enable notifications by hand.
                                    permissionDialogBuilder.setPositiveButton(appContext.getString(R.string.str99), (d, w) -> {
                                        d.cancel();
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // The package is given as a literal string rather than
                                        // getPackageName(), so it must be kept in step with the
                                        // application id.
                                        intent.setData(Uri.fromParts("package", "jp.gartenia.android.bluelightfilterpro", null));
                                        appContext.startActivity(intent);
                                    });
                                    permissionDialog = permissionDialogBuilder.create();
                                    permissionDialog.show();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }
                        @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> p, PermissionToken t) {
                            // Lets the system permission prompt go ahead without first showing a
                            // custom rationale.
                            t.continuePermissionRequest();
                        }
                    })
                    .withErrorListener(error -> showPermissionError(error))
                    .onSameThread()
                    .check();
        }
    }

    /**
     * Binds views from whichever layout was set last, so onCreate and onConfigurationChanged call
     * it after every setContentView. It syncs the switch image with dousatyuu, reconciles
     * NotifiService with notifi_pattern, and attaches every click listener. The whole body is one
     * try block, so a view missing from one layout stops all wiring after that point.
     */
    public void initViews() {
        try {
            switchImage = (ImageView) findViewById(R.id.dousa_switch);
            filterButton = (ImageView) findViewById(R.id.img1);
            notifiButton = (ImageView) findViewById(R.id.img2);
            appButton = (ImageView) findViewById(R.id.img3);
            timerButton = (ImageView) findViewById(R.id.img4);
            recoveryLayout = (LinearLayout) findViewById(R.id.recovery_layout);

            // The default of true only matters if onCreate's seeding failed, because onCreate
            // writes dousatyuu false for a fresh install before calling initViews.
            if (prefs.getBoolean("dousatyuu", true)) {
                switchImage.setImageResource(R.mipmap.onswitch2);
            }
            if (!prefs.getBoolean("dousatyuu", true)) {
                switchImage.setImageResource(R.mipmap.offswitch2);
            }
            // Pattern 1 keeps the notification service alive whether the filter is on or off and
            // passes the state in filter_on. Pattern 2 runs it only while the filter is on, and
            // pattern 3 stops it. The running check means an already running service gets no new
            // filter_on value from here; toggleFilter sends its intents unconditionally instead.
            if (prefs.getInt("notifi_pattern", 1) == 1) {
                if (prefs.getBoolean("dousatyuu", true)) {
                    try {
                        if (!isNotifiServiceRunning()) {
                            Intent launchIntent = new Intent(getApplicationContext(), NotifiService.class);
                            launchIntent.putExtra("filter_on", true);
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startService(launchIntent);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                } else {
                    try {
                        if (!isNotifiServiceRunning()) {
                            Intent launchIntent = new Intent(getApplicationContext(), NotifiService.class);
                            launchIntent.putExtra("filter_on", false);
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startService(launchIntent);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
            // For pattern 2 with the filter off nothing is started here; toggleFilter and the
            // pattern 2 dialog row are what stop the service in that state.
            if (prefs.getInt("notifi_pattern", 1) == 2 && prefs.getBoolean("dousatyuu", true)) {
                try {
                    if (!isNotifiServiceRunning()) {
                        Intent launchIntent = new Intent(getApplicationContext(), NotifiService.class);
                        launchIntent.putExtra("filter_on", true);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startService(launchIntent);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            // Pattern 3 means no notification, so a running NotifiService is stopped each time
            // views are bound.
            if (prefs.getInt("notifi_pattern", 1) == 3) {
                try {
                    if (isNotifiServiceRunning()) {
                        Intent launchIntent = new Intent(getApplicationContext(), NotifiService.class);
                        stopService(launchIntent);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }

            // サポートモードボタン
            recoveryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Opens the support screen when the recovery row is tapped.
                        Intent intent = new Intent(getApplicationContext(), SupportActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });

            switchImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both branches call PermissionChecker with the same arguments except the last
                    // one: true for patterns 1 and 2, whose intent also asks for the notification
                    // permission, and false for pattern 3. A true result sends the user to
                    // MP_PermissionActivity; a false result toggles the filter at once.
                    if (prefs.getInt("notifi_pattern", 1) != 3) {
                        // 通知パターン1,2 → 通知の許可も求める
                        if (PermissionChecker.checkPermissions(appContext, false, false, false, false, false, false, false, true, getPackageName(), true)) {
                            // Set before startActivity so that the onResume that follows the
                            // permission screen takes the awaiting branch and completes the toggle
                            // there.
                            awaitingPermission = true;
                            Intent intent = new Intent(appContext, MP_PermissionActivity.class);
                            intent.putExtra("notification", true);
                            intent.putExtra("notification_desc", getString(R.string.mp_setsumei_notification));
                            intent.putExtra("access", true);
                            intent.putExtra("access_desc", getString(R.string.te2000));
                            intent.putExtra("access_desc_dialog", getString(R.string.te2000));
                            intent.putExtra("access_package", getPackageName());
                            // The extras list which permissions to show, with their description
                            // strings, the package to check, and this activity's class name.
                            intent.putExtra("class_name", "jp.gartenia.android.bluelightfilterpro.MainActivity");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            toggleFilter();
                        }
                    } else {
                        // 通知パターン3 → 通知の許可は求めない
                        if (PermissionChecker.checkPermissions(appContext, false, false, false, false, false, false, false, true, getPackageName(), false)) {
                            awaitingPermission = true;
                            Intent intent = new Intent(appContext, MP_PermissionActivity.class);
                            intent.putExtra("access", true);
                            intent.putExtra("access_desc", getString(R.string.te2000));
                            intent.putExtra("access_desc_dialog", getString(R.string.te2000));
                            intent.putExtra("access_package", getPackageName());
                            intent.putExtra("class_name", "jp.gartenia.android.bluelightfilterpro.MainActivity");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            toggleFilter();
                        }
                    }
                }
            });

            // FilterColorDialog and NotifiSelectDialog are both shown under the fragment tag
            // "dialog".
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        FilterColorDialog dialog = new FilterColorDialog();
                        dialog.show(getSupportFragmentManager(), "dialog");
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });

            notifiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        NotifiSelectDialog dialog = new NotifiSelectDialog();
                        dialog.show(getSupportFragmentManager(), "dialog");
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });

            // Opens the per-app screen without a transition animation.
            appButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(getApplicationContext(), AppActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });

            // Opens the timer screen without a transition animation.
            timerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(getApplicationContext(), TimerActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Chooses its direction from the stored dousatyuu value, not from the switch image. A caller
     * can force a direction by writing dousatyuu first, as onResume does: writing true makes this
     * turn the filter off, and writing false makes it try to turn the filter on. Both directions
     * mark filter_animation_tyuu for 600 ms and refresh the widget and tile services.
     */
    void toggleFilter() {
        if (prefs.getBoolean("dousatyuu", true)) {
            switchImage.setImageResource(R.mipmap.offswitch2);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("dousatyuu", false);
            // filter_animation_tyuu is written in the same apply as dousatyuu, so anything reading
            // the preferences sees both changes together; the delayed runnable below clears it.
            editor.putBoolean("filter_animation_tyuu", true);
            editor.apply();

            // On turning off, pattern 1 keeps its notification but passes filter_on false.
            // Patterns 2 and 3 stop the service outright.
            if (prefs.getInt("notifi_pattern", 1) == 1) {
                try {
                    Intent launchIntent = new Intent(getApplicationContext(), NotifiService.class);
                    launchIntent.putExtra("filter_on", false);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(launchIntent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            if (prefs.getInt("notifi_pattern", 1) == 3 || prefs.getInt("notifi_pattern", 1) == 2) {
                try {
                    Intent launchIntent = new Intent(getApplicationContext(), NotifiService.class);
                    stopService(launchIntent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            try {
                // FilterService receives out_animation true on the way off; the on branch sends
                // in_animation true instead.
                Intent launchIntent = new Intent(getApplicationContext(), FilterService.class);
                launchIntent.putExtra("out_animation", true);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(launchIntent);
            } catch (Exception e) {
                e.getStackTrace();
            }

            // A Handler with no looper argument uses the current thread's looper, the UI thread
            // here. Each toggle posts its own clear, so two toggles at 0 ms and 400 ms clear the
            // flag at 600 ms and again at 1000 ms, leaving it false from 600 ms although the
            // second animation began at 400 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("filter_animation_tyuu", false);
                    editor.apply();
                }
            }, 600);

            try {
                // WidgetService and, on API 24 and later where tile services exist,
                // QuickSettingTileService are started without extras so they can re-read the new
                // state from the preferences.
                startService(new Intent(getApplicationContext(), WidgetService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    startService(new Intent(getApplicationContext(), QuickSettingTileService.class));
                }
            } catch (Exception e) {
                e.getStackTrace();
            }

        } else {
            // フィルターを有効にする場合
            if (AccessibilityUtils.isAccessibilityServiceEnabled(appContext)) {
                // Turning on requires the app's accessibility service to be enabled. When it is,
                // this branch mirrors the off branch, but sends in_animation and keeps the
                // notification service for patterns 1 and 2.
                switchImage.setImageResource(R.mipmap.onswitch2);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("dousatyuu", true);
                editor.putBoolean("filter_animation_tyuu", true);
                editor.apply();

                // Patterns 1 and 2 both show the notification while the filter is on; pattern 3
                // leaves NotifiService untouched.
                if (prefs.getInt("notifi_pattern", 1) == 1 || prefs.getInt("notifi_pattern", 1) == 2) {
                    try {
                        Intent launchIntent = new Intent(getApplicationContext(), NotifiService.class);
                        launchIntent.putExtra("filter_on", true);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startService(launchIntent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
                try {
                    Intent launchIntent = new Intent(getApplicationContext(), FilterService.class);
                    launchIntent.putExtra("in_animation", true);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(launchIntent);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("filter_animation_tyuu", false);
                        editor.apply();
                    }
                }, 600);

                try {
                    startService(new Intent(getApplicationContext(), WidgetService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        startService(new Intent(getApplicationContext(), QuickSettingTileService.class));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }

            } else {
                // 有効化失敗
                switchImage.setImageResource(R.mipmap.offswitch2);
                // Enabling failed because the accessibility service is off. The switch image is
                // reset and dousatyuu written false, then the dialog explains the requirement;
                // dismissing it leads to accessibility settings through onDisableDialogDismissed.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("dousatyuu", false);
                editor.apply();
                showDisableDialog();
            }
        }
    }

    /**
     * Holds the last accessibility dialog so that showDisableDialog can close it before building a
     * new one.
     */
    AlertDialog disableDialog;

    void showDisableDialog() {
        try {
            // On the first call the field is null; the resulting exception is caught, so a
            // previous dialog is dismissed only when one exists. If that dialog is still showing,
            // dismissing it fires its dismiss listener, which opens accessibility settings.
            disableDialog.dismiss();
        } catch (Exception e) {
            e.getStackTrace();
        }
        // The positive button has no listener of its own; tapping it just dismisses the dialog, so
        // both the button and a cancel reach onDisableDialogDismissed.
        disableDialog = new AlertDialog.Builder(appContext)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.te900))
                .setPositiveButton(getString(R.string.te901), null)
                .setOnDismissListener(dialog -> onDisableDialogDismissed(dialog))
                .create();
        disableDialog.show();
    }

    // 戻るキー
    @Override
    public void onBackPressed() {
        // The activity is finished by super first, then a review screen may be started. It opens
        // when reviewzumi is false and reviewtime is more than one day (86400000 ms) in the past.
        // Example: reviewtime seeded at first launch T gives no prompt at T+23h and a prompt at
        // T+25h.
        super.onBackPressed();
        try {
            prefs = this.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            boolean reviewzumi = prefs.getBoolean("reviewzumi", false);
            if (!reviewzumi && prefs.getLong("reviewtime", 0) < System.currentTimeMillis() - (86400000L * 1)) {
                try {
                    Intent intent = new Intent(this, Review.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * When the platform delivers a configuration change here instead of recreating the activity,
     * the layout is swapped by orientation and initViews rebinds views and listeners. The display
     * measurements stored in onCreate are not recorded again here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setContentView(R.layout.activity_main_land);
            } else {
                setContentView(R.layout.activity_main);
            }
            initViews();
        } catch (Exception e) {
            e.getStackTrace();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The extra is read inside a try so that a missing or unreadable intent leaves
            // clickAction null and the normal screen is built.
            clickAction = getIntent().getStringExtra("click_action");
        } catch (Exception e) {
            e.getStackTrace();
        }
        if (clickAction != null) {
            try {
                Uri uri = Uri.parse("market://details?id=" + clickAction);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else {
            // The window feature must be requested before setContentView, so this runs first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            try {
                // Assigned before initViews and the services are touched, because the static
                // helpers read appContext.
                appContext = this;
                Configuration config = getResources().getConfiguration();
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setContentView(R.layout.activity_main_land);
                } else {
                    setContentView(R.layout.activity_main);
                }
                prefs = this.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = prefs.edit();
                // Each key is written only when absent, so user choices survive restarts and only
                // a fresh install gets these defaults. reviewtime is seeded with the first launch
                // time, which the one-day check in onBackPressed counts from.
                if (!prefs.contains("navigation_area")) editor.putBoolean("navigation_area", true);
                if (!prefs.contains("dousatyuu")) editor.putBoolean("dousatyuu", false);
                if (!prefs.contains("filter_num")) editor.putInt("filter_num", 1);
                if (!prefs.contains("filter_opacity")) editor.putInt("filter_opacity", 20);
                if (!prefs.contains("reviewzumi")) editor.putBoolean("reviewzumi", false);
                if (!prefs.contains("reviewtime")) editor.putLong("reviewtime", System.currentTimeMillis());
                if (!prefs.contains("filter_animation_tyuu")) editor.putBoolean("filter_animation_tyuu", false);
                if (!prefs.contains("app_foreground")) editor.putBoolean("app_foreground", true);
                if (!prefs.contains("notifi_pattern")) editor.putInt("notifi_pattern", 1);
                if (!prefs.contains("app_betsu")) editor.putBoolean("app_betsu", false);
                if (!prefs.contains("app_betsu_jikkoumae_dousatyuu")) editor.putBoolean("app_betsu_jikkoumae_dousatyuu", false);
                if (!prefs.contains("app_betsu_dousa_package")) editor.putString("app_betsu_dousa_package", "test");
                if (!prefs.contains("app_betsu_jikkoutyuu")) editor.putBoolean("app_betsu_jikkoutyuu", false);
                if (!prefs.contains("timer_dousa")) editor.putBoolean("timer_dousa", false);
                if (!prefs.contains("timer_start_hour")) editor.putInt("timer_start_hour", 18);
                if (!prefs.contains("timer_start_min")) editor.putInt("timer_start_min", 0);
                if (!prefs.contains("timer_end_hour")) editor.putInt("timer_end_hour", 6);
                if (!prefs.contains("timer_end_min")) editor.putInt("timer_end_min", 0);
                if (!prefs.contains("home_hyoujityuu")) editor.putBoolean("home_hyoujityuu", false);
                if (!prefs.contains("filter_animation")) editor.putBoolean("filter_animation", true);
                if (!prefs.contains("notifi_priority_min")) editor.putBoolean("notifi_priority_min", true);
                if (!prefs.contains("usage_on_mati")) editor.putBoolean("usage_on_mati", false);
                if (!prefs.contains("detect_by_accessibility")) editor.putBoolean("detect_by_accessibility", true);
                if (!prefs.contains("detect_kirikaemati1")) editor.putBoolean("detect_kirikaemati1", false);
                if (!prefs.contains("detect_kirikaemati2")) editor.putBoolean("detect_kirikaemati2", false);
                if (!prefs.contains("notifi_dark_theme")) editor.putBoolean("notifi_dark_theme", false);
                // apply writes to disk asynchronously, but the in-memory values change at once, so
                // initViews below already sees the seeded defaults.
                editor.apply();

                try {
                    // getMetrics gives the area available to the app. In landscape the width is
                    // stored under metrics_height, so the key holds the long side as if in
                    // portrait; for example, a usable area of 1080 by 2208 stores 2208 in either
                    // orientation.
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    SharedPreferences.Editor editor1 = prefs.edit();
                    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        editor1.putInt("metrics_height", displaymetrics.widthPixels);
                    } else {
                        editor1.putInt("metrics_height", displaymetrics.heightPixels);
                    }
                    editor1.apply();
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    // The visible display frame's top edge equals the status bar height once the
                    // decor is laid out. A zero top, seen before layout or with the bar hidden, is
                    // skipped so the last nonzero height stays stored. The listener is never
                    // removed and rewrites the value on every layout pass.
                    getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect rect = new Rect();
                            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                            int statusBarHeight = rect.top;
                            if (rect.top != 0) {
                                SharedPreferences.Editor editor1 = prefs.edit();
                                editor1.putInt("status_bar_size", statusBarHeight);
                                editor1.apply();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    // getRealMetrics includes system bars. The landscape swap stores the short
                    // side as metrics_width2 and, in the next block, the long side as
                    // metrics_height2. For a 1080 by 2340 display both orientations give width2
                    // 1080 and height2 2340.
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);
                    SharedPreferences.Editor editor1 = prefs.edit();
                    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        editor1.putInt("metrics_width2", displaymetrics.heightPixels);
                    } else {
                        editor1.putInt("metrics_width2", displaymetrics.widthPixels);
                    }
                    editor1.apply();
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);
                    SharedPreferences.Editor editor1 = prefs.edit();
                    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        editor1.putInt("metrics_height2", displaymetrics.widthPixels);
                    } else {
                        editor1.putInt("metrics_height2", displaymetrics.heightPixels);
                    }
                    editor1.apply();
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    // On API 28 and later the height comes from the platform dimension
                    // navigation_bar_height, with 0 when that resource is missing. Earlier
                    // versions subtract usable width from real width, which measures a bar on the
                    // side. For example, landscape real 2340 and usable 2214 gives 126, while
                    // portrait 1080 and 1080 gives 0. Like the status bar listener, this runs on
                    // every layout pass.
                    getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            int navigationBarSize;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                Resources resources = getApplicationContext().getResources();
                                int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                                if (resourceId > 0) {
                                    navigationBarSize = resources.getDimensionPixelSize(resourceId);
                                } else {
                                    navigationBarSize = 0;
                                }
                                SharedPreferences.Editor editor1 = prefs.edit();
                                editor1.putInt("navigation_size2", navigationBarSize);
                                editor1.apply();
                            } else {
                                Display display = getWindowManager().getDefaultDisplay();
                                Point point = new Point();
                                display.getSize(point);
                                Point screenPoint = getRealScreenSize();
                                int realWidth = screenPoint.x;
                                int usableWidth = point.x;
                                navigationBarSize = realWidth - usableWidth;
                                SharedPreferences.Editor editor1 = prefs.edit();
                                editor1.putInt("navigation_size2", navigationBarSize);
                                editor1.apply();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    // DetectService runs only when app_betsu is on and detect_by_accessibility is
                    // off; the seeded defaults (false and true) keep it stopped on a fresh
                    // install. The running check avoids starting it twice.
                    if (prefs.getBoolean("app_betsu", true) && !prefs.getBoolean("detect_by_accessibility", true)) {
                        if (!isDetectServiceRunning()) {
                            Intent launchIntent = new Intent(getApplicationContext(), DetectService.class);
                            startService(launchIntent);
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // Called last so prefs, appContext and the seeded keys are all in place before
                // views read them.
                initViews();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // app_foreground is true from here until onStop writes false.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("app_foreground", true);
            editor.apply();
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // 権限画面から戻った場合
            if (awaitingPermission) {
                // Cleared before the check so that a single return from the permission screen is
                // handled once.
                awaitingPermission = false;
                if (prefs.getInt("notifi_pattern", 1) != 3) {
                    // Back from the permission screen: a false result is treated as the
                    // permissions now being in place. dousatyuu is written false first so
                    // toggleFilter takes its turn-on branch, which still requires the
                    // accessibility service.
                    if (!PermissionChecker.checkPermissions(appContext, false, false, false, false, false, false, false, true, getPackageName(), true)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("dousatyuu", false);
                        editor.apply();
                        toggleFilter();
                    }
                } else {
                    if (!PermissionChecker.checkPermissions(appContext, false, false, false, false, false, false, false, true, getPackageName(), false)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("dousatyuu", false);
                        editor.apply();
                        toggleFilter();
                    }
                }
            } else {
                // An ordinary resume, including the first one after onCreate. A true result here
                // writes dousatyuu true so that toggleFilter takes its turn-off branch. For
                // example, revoking the permission in settings and returning switches the filter
                // off.
                if (prefs.getInt("notifi_pattern", 1) != 3) {
                    if (PermissionChecker.checkPermissions(appContext, false, false, false, false, false, false, false, true, getPackageName(), true)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("dousatyuu", true);
                        editor.apply();
                        toggleFilter();
                    }
                } else {
                    if (PermissionChecker.checkPermissions(appContext, false, false, false, false, false, false, false, true, getPackageName(), false)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("dousatyuu", true);
                        editor.apply();
                        toggleFilter();
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Pairs with onResume; the flag reads false while the screen is not visible.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("app_foreground", false);
            editor.apply();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Null-safe check used to avoid stacking permission dialogs; a dialog never created counts as
     * not showing.
     */
    public static boolean isDialogShowing(AlertDialog dialog) {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    /**
     * Static nested fragment, so the fragment manager can recreate it without a reference to the
     * activity. Selecting one of eight rows stores filter_num from 1 to 8 and shows that row's
     * check mark. The animation switch and opacity slider also write the shared preferences, and
     * FilterService is restarted when the filter is on.
     */
    @SuppressLint("ValidFragment")
    public static class FilterColorDialog extends DialogFragment {
        private SharedPreferences prefs;
        RelativeLayout filterLayout1, filterLayout2, filterLayout3, filterLayout4, filterLayout5, filterLayout6, filterLayout7, filterLayout8;
        ImageView filterCheck1, filterCheck2, filterCheck3, filterCheck4, filterCheck5, filterCheck6, filterCheck7, filterCheck8;
        SeekBar opacitySlider;
        TextView opacityText;
        MaterialRippleLayout animationToggle;
        ImageView animationSwitch;
        LinearLayout quickSettingLayout;
        MaterialRippleLayout quickSettingRipple;

        @Override
        public void onResume() {
            super.onResume();
            try {
                // Resyncs the slider with the stored opacity. SeekBar calls its listener only when
                // the value changes, so an unchanged value sends nothing, while a value changed
                // elsewhere re-sends an opacity update.
                opacitySlider.setProgress(prefs.getInt("filter_opacity", 20));
                opacityText.setText(String.valueOf(opacitySlider.getProgress()) + "%");
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The preferences are opened from the host activity before any view is bound, because
            // every listener below reads them.
            prefs = getActivity().getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            Dialog dialog = new Dialog(getActivity());
            // The feature request must precede setContentView; the transparent background replaces
            // the default dialog window background.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_filter_color_setting);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            try {
                filterLayout1 = (RelativeLayout) dialog.findViewById(R.id.filter_layout1);
                filterLayout2 = (RelativeLayout) dialog.findViewById(R.id.filter_layout2);
                filterLayout3 = (RelativeLayout) dialog.findViewById(R.id.filter_layout3);
                filterLayout4 = (RelativeLayout) dialog.findViewById(R.id.filter_layout4);
                filterLayout5 = (RelativeLayout) dialog.findViewById(R.id.filter_layout5);
                filterLayout6 = (RelativeLayout) dialog.findViewById(R.id.filter_layout6);
                filterLayout7 = (RelativeLayout) dialog.findViewById(R.id.filter_layout7);
                filterLayout8 = (RelativeLayout) dialog.findViewById(R.id.filter_layout8);
                filterCheck1 = (ImageView) dialog.findViewById(R.id.filter_check1);
                filterCheck2 = (ImageView) dialog.findViewById(R.id.filter_check2);
                filterCheck3 = (ImageView) dialog.findViewById(R.id.filter_check3);
                filterCheck4 = (ImageView) dialog.findViewById(R.id.filter_check4);
                filterCheck5 = (ImageView) dialog.findViewById(R.id.filter_check5);
                filterCheck6 = (ImageView) dialog.findViewById(R.id.filter_check6);
                filterCheck7 = (ImageView) dialog.findViewById(R.id.filter_check7);
                filterCheck8 = (ImageView) dialog.findViewById(R.id.filter_check8);
                animationToggle = (MaterialRippleLayout) dialog.findViewById(R.id.ripple1);
                animationSwitch = (ImageView) dialog.findViewById(R.id.onoff1);
                opacityText = (TextView) dialog.findViewById(R.id.slider_suuti);
                opacitySlider = (SeekBar) dialog.findViewById(R.id.slider);
                quickSettingRipple = (MaterialRippleLayout) dialog.findViewById(R.id.ripple6);
                quickSettingLayout = (LinearLayout) dialog.findViewById(R.id.ripple6_ue_sen);

                // Quick settings tiles exist from API 24, so below that the help row and its
                // divider line are hidden instead of wired.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    quickSettingRipple.setVisibility(View.GONE);
                    quickSettingLayout.setVisibility(View.GONE);
                } else {
                    quickSettingRipple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                QuickPanelHelpDialog dialog = new QuickPanelHelpDialog();
                                dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });
                }

                // Shows the check mark for the stored filter; a stored value outside 1 to 8 shows
                // none.
                if (prefs.getInt("filter_num", 1) == 1) filterCheck1.setVisibility(View.VISIBLE);
                if (prefs.getInt("filter_num", 1) == 2) filterCheck2.setVisibility(View.VISIBLE);
                if (prefs.getInt("filter_num", 1) == 3) filterCheck3.setVisibility(View.VISIBLE);
                if (prefs.getInt("filter_num", 1) == 4) filterCheck4.setVisibility(View.VISIBLE);
                if (prefs.getInt("filter_num", 1) == 5) filterCheck5.setVisibility(View.VISIBLE);
                if (prefs.getInt("filter_num", 1) == 6) filterCheck6.setVisibility(View.VISIBLE);
                if (prefs.getInt("filter_num", 1) == 7) filterCheck7.setVisibility(View.VISIBLE);
                if (prefs.getInt("filter_num", 1) == 8) filterCheck8.setVisibility(View.VISIBLE);

                if (prefs.getBoolean("filter_animation", true)) animationSwitch.setImageResource(R.mipmap.onswitch);
                if (!prefs.getBoolean("filter_animation", true)) animationSwitch.setImageResource(R.mipmap.offswitch);
                animationToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flips filter_animation and its switch image together. Nothing is sent to
                        // FilterService here, so the setting takes effect on later intents.
                        if (prefs.getBoolean("filter_animation", true)) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("filter_animation", false);
                            editor.apply();
                            animationSwitch.setImageResource(R.mipmap.offswitch);
                        } else {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("filter_animation", true);
                            editor.apply();
                            animationSwitch.setImageResource(R.mipmap.onswitch);
                        }
                    }
                });

                // Each of the eight rows follows this pattern with its own number: store
                // filter_num, show its own check and hide the other seven, then restart
                // FilterService without extras if the filter is on. dousatyuu defaults to false
                // here, unlike the true default used in toggleFilter.
                filterLayout1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("filter_num", 1);
                        editor.apply();
                        filterCheck1.setVisibility(View.VISIBLE);
                        filterCheck2.setVisibility(View.INVISIBLE);
                        filterCheck3.setVisibility(View.INVISIBLE);
                        filterCheck4.setVisibility(View.INVISIBLE);
                        filterCheck5.setVisibility(View.INVISIBLE);
                        filterCheck6.setVisibility(View.INVISIBLE);
                        filterCheck7.setVisibility(View.INVISIBLE);
                        filterCheck8.setVisibility(View.INVISIBLE);
                        if (prefs.getBoolean("dousatyuu", false)) {
                            try {
                                Intent launchIntent = new Intent(getActivity().getApplicationContext(), FilterService.class);
                                getActivity().startService(launchIntent);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
                });
                filterLayout2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("filter_num", 2);
                        editor.apply();
                        filterCheck2.setVisibility(View.VISIBLE);
                        filterCheck1.setVisibility(View.INVISIBLE);
                        filterCheck3.setVisibility(View.INVISIBLE);
                        filterCheck4.setVisibility(View.INVISIBLE);
                        filterCheck5.setVisibility(View.INVISIBLE);
                        filterCheck6.setVisibility(View.INVISIBLE);
                        filterCheck7.setVisibility(View.INVISIBLE);
                        filterCheck8.setVisibility(View.INVISIBLE);
                        if (prefs.getBoolean("dousatyuu", false)) {
                            try {
                                Intent launchIntent = new Intent(getActivity().getApplicationContext(), FilterService.class);
                                getActivity().startService(launchIntent);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
                });
                filterLayout3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("filter_num", 3);
                        editor.apply();
                        filterCheck3.setVisibility(View.VISIBLE);
                        filterCheck2.setVisibility(View.INVISIBLE);
                        filterCheck1.setVisibility(View.INVISIBLE);
                        filterCheck4.setVisibility(View.INVISIBLE);
                        filterCheck5.setVisibility(View.INVISIBLE);
                        filterCheck6.setVisibility(View.INVISIBLE);
                        filterCheck7.setVisibility(View.INVISIBLE);
                        filterCheck8.setVisibility(View.INVISIBLE);
                        if (prefs.getBoolean("dousatyuu", false)) {
                            try {
                                Intent launchIntent = new Intent(getActivity().getApplicationContext(), FilterService.class);
                                getActivity().startService(launchIntent);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
                });
                filterLayout4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("filter_num", 4);
                        editor.apply();
                        filterCheck4.setVisibility(View.VISIBLE);
                        filterCheck2.setVisibility(View.INVISIBLE);
                        filterCheck3.setVisibility(View.INVISIBLE);
                        filterCheck1.setVisibility(View.INVISIBLE);
                        filterCheck5.setVisibility(View.INVISIBLE);
                        filterCheck6.setVisibility(View.INVISIBLE);
                        filterCheck7.setVisibility(View.INVISIBLE);
                        filterCheck8.setVisibility(View.INVISIBLE);
                        if (prefs.getBoolean("dousatyuu", false)) {
                            try {
                                Intent launchIntent = new Intent(getActivity().getApplicationContext(), FilterService.class);
                                getActivity().startService(launchIntent);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
                });
                filterLayout5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("filter_num", 5);
                        editor.apply();
                        filterCheck5.setVisibility(View.VISIBLE);
                        filterCheck2.setVisibility(View.INVISIBLE);
                        filterCheck3.setVisibility(View.INVISIBLE);
                        filterCheck4.setVisibility(View.INVISIBLE);
                        filterCheck1.setVisibility(View.INVISIBLE);
                        filterCheck6.setVisibility(View.INVISIBLE);
                        filterCheck7.setVisibility(View.INVISIBLE);
                        filterCheck8.setVisibility(View.INVISIBLE);
                        if (prefs.getBoolean("dousatyuu", false)) {
                            try {
                                Intent launchIntent = new Intent(getActivity().getApplicationContext(), FilterService.class);
                                getActivity().startService(launchIntent);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
                });
                filterLayout6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("filter_num", 6);
                        editor.apply();
                        filterCheck6.setVisibility(View.VISIBLE);
                        filterCheck2.setVisibility(View.INVISIBLE);
                        filterCheck3.setVisibility(View.INVISIBLE);
                        filterCheck4.setVisibility(View.INVISIBLE);
                        filterCheck5.setVisibility(View.INVISIBLE);
                        filterCheck1.setVisibility(View.INVISIBLE);
                        filterCheck7.setVisibility(View.INVISIBLE);
                        filterCheck8.setVisibility(View.INVISIBLE);
                        if (prefs.getBoolean("dousatyuu", false)) {
                            try {
                                Intent launchIntent = new Intent(getActivity().getApplicationContext(), FilterService.class);
                                getActivity().startService(launchIntent);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
                });
                filterLayout7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("filter_num", 7);
                        editor.apply();
                        filterCheck7.setVisibility(View.VISIBLE);
                        filterCheck2.setVisibility(View.INVISIBLE);
                        filterCheck3.setVisibility(View.INVISIBLE);
                        filterCheck4.setVisibility(View.INVISIBLE);
                        filterCheck5.setVisibility(View.INVISIBLE);
                        filterCheck6.setVisibility(View.INVISIBLE);
                        filterCheck1.setVisibility(View.INVISIBLE);
                        filterCheck8.setVisibility(View.INVISIBLE);
                        if (prefs.getBoolean("dousatyuu", false)) {
                            try {
                                Intent launchIntent = new Intent(getActivity().getApplicationContext(), FilterService.class);
                                getActivity().startService(launchIntent);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
                });
                // The last row; a ninth filter would need a new row, a new check view, and one
                // more INVISIBLE line in each of the eight handlers.
                filterLayout8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("filter_num", 8);
                        editor.apply();
                        filterCheck8.setVisibility(View.VISIBLE);
                        filterCheck2.setVisibility(View.INVISIBLE);
                        filterCheck3.setVisibility(View.INVISIBLE);
                        filterCheck4.setVisibility(View.INVISIBLE);
                        filterCheck5.setVisibility(View.INVISIBLE);
                        filterCheck6.setVisibility(View.INVISIBLE);
                        filterCheck7.setVisibility(View.INVISIBLE);
                        filterCheck1.setVisibility(View.INVISIBLE);
                        if (prefs.getBoolean("dousatyuu", false)) {
                            try {
                                Intent launchIntent = new Intent(getActivity().getApplicationContext(), FilterService.class);
                                getActivity().startService(launchIntent);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
                });
                // Initial progress is set before the listener is attached, so opening the dialog
                // writes nothing and sends no intent.
                opacitySlider.setProgress(prefs.getInt("filter_opacity", 20));
                opacityText.setText(String.valueOf(opacitySlider.getProgress()) + "%");
                opacitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The listener ignores fromUser, so both drags and programmatic changes
                        // persist. Every step writes filter_opacity and, while the filter is on,
                        // sends FilterService opacity_change with in_animation false; a drag from
                        // 20 to 30 can send ten intents.
                        opacityText.setText(String.valueOf(opacitySlider.getProgress()) + "%");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("filter_opacity", opacitySlider.getProgress());
                        editor.apply();
                        if (prefs.getBoolean("dousatyuu", false)) {
                            try {
                                Intent launchIntent = new Intent(getActivity(), FilterService.class);
                                launchIntent.putExtra("in_animation", false);
                                launchIntent.putExtra("opacity_change", true);
                                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getActivity().startService(launchIntent);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
                    // Start and stop of tracking do nothing, because each step is already saved in
                    // onProgressChanged.
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
            } catch (Exception e) {
                e.getStackTrace();
            }
            return dialog;
        }
    }

    /**
     * Help panel opened from the color dialog's quick settings row; its single button dismisses
     * it.
     */
    @SuppressLint("ValidFragment")
    public static class QuickPanelHelpDialog extends DialogFragment {
        TextView closeButton;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_quick_panel_setsumei);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.closeButton = (TextView) dialog.findViewById(R.id.dialog_button2);
            this.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            return dialog;
        }
    }

    /**
     * Lets the user choose notification pattern 1, 2 or 3, minimum priority and a dark
     * notification theme. Each change is stored in the shared preferences, and NotifiService is
     * restarted or stopped so the notification matches.
     */
    @SuppressLint("ValidFragment")
    public static class NotifiSelectDialog extends DialogFragment {
        private SharedPreferences prefs;
        MaterialRippleLayout patternRow1, patternRow2, patternRow3, priorityRow;
        ImageView patternRadio1, patternRadio2, patternRadio3;
        TextView priorityText;
        MaterialRippleLayout darkThemeRow;
        TextView darkThemeText;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_notifi_select);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            try {
                patternRow1 = (MaterialRippleLayout) dialog.findViewById(R.id.ripple1);
                patternRow2 = (MaterialRippleLayout) dialog.findViewById(R.id.ripple2);
                patternRow3 = (MaterialRippleLayout) dialog.findViewById(R.id.ripple3);
                priorityRow = (MaterialRippleLayout) dialog.findViewById(R.id.ripple4);
                patternRadio1 = (ImageView) dialog.findViewById(R.id.select1_img);
                patternRadio2 = (ImageView) dialog.findViewById(R.id.select2_img);
                patternRadio3 = (ImageView) dialog.findViewById(R.id.select3_img);
                priorityText = (TextView) dialog.findViewById(R.id.ripple4_text);
                darkThemeRow = (MaterialRippleLayout) dialog.findViewById(R.id.ripple5);
                darkThemeText = (TextView) dialog.findViewById(R.id.ripple5_text);

                // The label reflects the stored dark theme setting; t2 is used when it is off and
                // t3 when it is on.
                if (!prefs.getBoolean("notifi_dark_theme", false)) {
                    darkThemeText.setText(getString(R.string.t2));
                } else {
                    darkThemeText.setText(getString(R.string.t3));
                }
                darkThemeRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!prefs.getBoolean("notifi_dark_theme", false)) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("notifi_dark_theme", true);
                            editor.apply();
                            darkThemeText.setText(R.string.t3);
                        } else {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("notifi_dark_theme", false);
                            editor.apply();
                            darkThemeText.setText(R.string.t2);
                        }
                        // After flipping the theme, the notification is rebuilt only when one
                        // should be showing: filter on with pattern 1 or 2, or filter off with
                        // pattern 1. Pattern 2 with the filter off, and pattern 3, send nothing.
                        if (prefs.getBoolean("dousatyuu", true)) {
                            if (prefs.getInt("notifi_pattern", 1) == 1 || prefs.getInt("notifi_pattern", 1) == 2) {
                                try {
                                    Intent launchIntent = new Intent(getActivity().getApplicationContext(), NotifiService.class);
                                    launchIntent.putExtra("filter_on", true);
                                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getActivity().startService(launchIntent);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        } else if (prefs.getInt("notifi_pattern", 1) == 1) {
                            try {
                                Intent launchIntent = new Intent(getActivity().getApplicationContext(), NotifiService.class);
                                launchIntent.putExtra("filter_on", false);
                                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getActivity().startService(launchIntent);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
                });

                // The priority label uses te94 when minimum priority is on and te95 when it is
                // off.
                if (prefs.getBoolean("notifi_priority_min", true)) {
                    priorityText.setText(getString(R.string.te94));
                }
                if (!prefs.getBoolean("notifi_priority_min", true)) {
                    priorityText.setText(getString(R.string.te95));
                }
                // Exactly one radio is set on for a stored pattern of 1, 2 or 3; other values
                // leave the layout's initial images.
                if (prefs.getInt("notifi_pattern", 1) == 1) {
                    patternRadio1.setImageResource(R.mipmap.radio_on);
                    patternRadio2.setImageResource(R.mipmap.radio_off);
                    patternRadio3.setImageResource(R.mipmap.radio_off);
                }
                if (prefs.getInt("notifi_pattern", 1) == 2) {
                    patternRadio2.setImageResource(R.mipmap.radio_on);
                    patternRadio1.setImageResource(R.mipmap.radio_off);
                    patternRadio3.setImageResource(R.mipmap.radio_off);
                }
                if (prefs.getInt("notifi_pattern", 1) == 3) {
                    patternRadio3.setImageResource(R.mipmap.radio_on);
                    patternRadio2.setImageResource(R.mipmap.radio_off);
                    patternRadio1.setImageResource(R.mipmap.radio_off);
                }

                patternRow1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pattern 1 needs notification permission. Without it, the stored pattern
                        // is left unchanged and a permission request starts, so the user taps the
                        // row again after granting.
                        if (hasNotificationPermission()) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("notifi_pattern", 1);
                            editor.apply();
                            patternRadio1.setImageResource(R.mipmap.radio_on);
                            patternRadio2.setImageResource(R.mipmap.radio_off);
                            patternRadio3.setImageResource(R.mipmap.radio_off);
                            // Pattern 1 runs the service in both states, passing the current state
                            // in filter_on.
                            if (prefs.getBoolean("dousatyuu", true)) {
                                try {
                                    Intent launchIntent = new Intent(getActivity().getApplicationContext(), NotifiService.class);
                                    launchIntent.putExtra("filter_on", true);
                                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getActivity().startService(launchIntent);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            } else {
                                try {
                                    Intent launchIntent = new Intent(getActivity().getApplicationContext(), NotifiService.class);
                                    launchIntent.putExtra("filter_on", false);
                                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getActivity().startService(launchIntent);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        } else {
                            requestNotificationPermission();
                        }
                    }
                });
                patternRow2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (hasNotificationPermission()) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("notifi_pattern", 2);
                            editor.apply();
                            patternRadio2.setImageResource(R.mipmap.radio_on);
                            patternRadio1.setImageResource(R.mipmap.radio_off);
                            patternRadio3.setImageResource(R.mipmap.radio_off);
                            // Pattern 2 shows a notification only while the filter is on, so with
                            // the filter off the service is stopped.
                            if (prefs.getBoolean("dousatyuu", true)) {
                                try {
                                    Intent launchIntent = new Intent(getActivity().getApplicationContext(), NotifiService.class);
                                    launchIntent.putExtra("filter_on", true);
                                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getActivity().startService(launchIntent);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            } else {
                                try {
                                    Intent launchIntent = new Intent(getActivity().getApplicationContext(), NotifiService.class);
                                    getActivity().stopService(launchIntent);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        } else {
                            requestNotificationPermission();
                        }
                    }
                });
                patternRow3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pattern 3 needs no permission; it stores the choice and stops
                        // NotifiService whatever the filter state.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("notifi_pattern", 3);
                        editor.apply();
                        patternRadio3.setImageResource(R.mipmap.radio_on);
                        patternRadio2.setImageResource(R.mipmap.radio_off);
                        patternRadio1.setImageResource(R.mipmap.radio_off);
                        try {
                            Intent launchIntent = new Intent(getActivity().getApplicationContext(), NotifiService.class);
                            getActivity().stopService(launchIntent);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                });
                priorityRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flips notifi_priority_min; the priority_change extra, sent together with
                        // filter_on, tells the service the priority setting changed.
                        if (prefs.getBoolean("notifi_priority_min", true)) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("notifi_priority_min", false);
                            editor.apply();
                            priorityText.setText(getString(R.string.te95));
                        } else {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("notifi_priority_min", true);
                            editor.apply();
                            priorityText.setText(getString(R.string.te94));
                        }
                        // Uses the same rule as the dark theme toggle: restart the service only
                        // for filter on with pattern 1 or 2, or filter off with pattern 1.
                        if (prefs.getBoolean("dousatyuu", true)) {
                            if (prefs.getInt("notifi_pattern", 1) == 1 || prefs.getInt("notifi_pattern", 1) == 2) {
                                try {
                                    Intent launchIntent = new Intent(getActivity().getApplicationContext(), NotifiService.class);
                                    launchIntent.putExtra("filter_on", true);
                                    launchIntent.putExtra("priority_change", true);
                                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getActivity().startService(launchIntent);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        } else if (prefs.getInt("notifi_pattern", 1) == 1) {
                            try {
                                Intent launchIntent = new Intent(getActivity().getApplicationContext(), NotifiService.class);
                                launchIntent.putExtra("filter_on", false);
                                launchIntent.putExtra("priority_change", true);
                                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getActivity().startService(launchIntent);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.getStackTrace();
            }
            return dialog;
        }
    }
}
