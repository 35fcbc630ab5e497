/*
 * Runs a screen that walks the user through up to nine permission steps, each switched on by a
 * boolean extra and described by a string extra in the launching intent. onCreate reads those
 * extras and asks PermissionChecker.checkPermissions whether to stay. If not, it starts the class
 * named by "class_name", at most once per 100 ms, and finishes. onResume repeats that check and
 * calls updateViews, which numbers the visible rows and highlights only the first pending step.
 * Tapping that step restarts MP_PermissionAutobackService with an extra naming the step, then
 * requests the permission or opens a settings screen. Static fields and PermissionChecker's
 * promptPending and lastPromptTime carry state between instances and the overlay watcher.
 */
package jp.gartenia.android.lib_mypermission;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.airbnb.lottie.LottieAnimationView;

import jp.gartenia.android.bluelightfilterpro.R;
import permissions2.PermissionChecker;

/**
 * The activity keeps an enabled flag and a description per step. onCreate copies both from the
 * intent, and updateViews reads them again on every onResume. The step rows are numbered 1–4 and
 * 6–10 in the view fields; there is no row 5. All click handlers follow the same order: stop the
 * helper service, restart it with a single step extra, then launch the request or settings screen.
 * The helper service is restarted before the settings screen opens, so it is running with the
 * right extra when the user leaves this screen.
 */
public class MP_PermissionActivity extends AppCompatActivity {

	/**
	 * Step flags read in onCreate from extras of the same name ("manage_external_storage" for
	 * manageStorageEnabled), defaulting to false. A false flag hides the row and removes the step
	 * from both the numbering and the highlight chain in updateViews. The flags are also passed to
	 * PermissionChecker.checkPermissions in onCreate and onResume.
	 */
	boolean notificationEnabled = false;
	boolean overlayEnabled = false;
	boolean usageEnabled = false;
	boolean systemEnabled = false;

	boolean accessEnabled = false;
	boolean bluetoothEnabled = false;
	boolean manageStorageEnabled = false;
	/**
	 * Description texts shown in the setsumei views by updateViews. The empty initial values are
	 * replaced in onCreate by getStringExtra, which returns null when the "_desc" extra is absent.
	 */
	String notificationDesc = "";
	String overlayDesc = "";
	String usageDesc = "";
	String systemDesc = "";
	String accessDesc = "";
	/**
	 * Text placed in the dialog built by showAccessDialog, not in the row itself; it comes from
	 * the "access_desc_dialog" extra.
	 */
	String accessDescDialog = "";
	/**
	 * Package name from the "access_package" extra. It goes to isAccessibilityServiceEnabled in
	 * the highlight chain, to openAccessibilitySettings, and to the helper service as
	 * "access_package".
	 */
	String accessPackage = "";
	String bluetoothDesc = "";
	String manageStorageDesc = "";

	/**
	 * Static, so it lasts across instances of this activity in the process. It records the last
	 * time a redirect to targetClass was attempted, and onCreate and onResume skip a new redirect
	 * when fewer than 100 ms have passed.
	 */
	static long lastRedirectTime = 0;
	/**
	 * Static and assigned only when a non-empty "class_name" resolves through Class.forName. A
	 * later launch with no name, an empty name or an unknown name keeps the class set by an
	 * earlier launch; if none was ever set it stays null and the redirect only finishes the
	 * activity.
	 */
	static Class<?> targetClass = null;
	static String targetClassName = "";


	/**
	 * Views for rows 6 to 10. Like rows 1 to 4 further down, each row has an animation marking the
	 * active step, a title, and a setsumei view that receives the description.
	 */
	LottieAnimationView animView6,animView7,animView8,animView9,animView10;
	TextView titleView6,titleView7,titleView8,titleView9,titleView10;
	TextView setsumeiView6,setsumeiView7,setsumeiView8,setsumeiView9,setsumeiView10;
	/**
	 * Row containers are the click targets and are enabled or disabled per pass; the textView
	 * fields of the same number show the step's position and its active or inactive styling.
	 */
	LinearLayout rippleLayout7,rippleLayout8,rippleLayout9,rippleLayout10;
	TextView textView7 , textView8 , textView9 , textView10 ;

	/**
	 * Dialog widgets; showAccessDialog reassigns all four each time it runs, so they refer to the
	 * most recently built dialog.
	 */
	Button okButton ;
	Button cancelButton ;
	TextView accessTextView ;
	AlertDialog dialog ;

	/**
	 * Obtained only in checkOverlayPermission, in the same block that creates opChangedListener.
	 * onDestroy relies on this pairing: it uses the manager only when the listener is non-null.
	 */
	AppOpsManager appOpsManager;

	LinearLayout rippleLayout1;
	TextView textView1;
	LottieAnimationView animView1;

	LinearLayout rippleLayout2;
	TextView textView2;
	LottieAnimationView animView2;


	LinearLayout rippleLayout3;
	TextView textView3;
	LottieAnimationView animView3;


	LinearLayout rippleLayout4;
	TextView textView4;
	LottieAnimationView animView4;

	TextView titleView1;
	TextView titleView2;
	TextView titleView3;
	TextView titleView4;

	TextView setsumeiView1;
	TextView setsumeiView2;
	TextView setsumeiView3;
	TextView setsumeiView4;

	LinearLayout rippleLayout6;
	TextView textView6;
	boolean storageEnabled = false;
	boolean locationEnabled = false;
	String storageDesc = "";
	String locationDesc = "";

	/**
	 * Opened in onCreate on the "mp" preferences file. The click handlers read the *_syokaizumi
	 * flags from it, and onRequestPermissionsResult writes them.
	 */
	private SharedPreferences prefs = null;

	// AppOpsManager のコールバックを保持
	private AppOpsManager.OnOpChangedListener opChangedListener = null;



	/**
	 * Step handler for usage access, attached to row 2 by updateViews. The helper service is
	 * stopped first, so any instance started for another step ends before the new start carries
	 * the "usage" extra. The system usage access screen is then opened. There is no request dialog
	 * for this step, so settings is the only route.
	 */
	private void openUsageSettings(View v) {

		//back時の処理
		try {
			// サービス停止
			Intent serviceIntent = new Intent(this, MP_PermissionAutobackService.class);
			// Failures to stop or start the service are caught separately, so a failed stop does
			// not prevent the restart or the settings launch.
			stopService(serviceIntent);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			Intent intent2 = new Intent(this, MP_PermissionAutobackService.class);
			intent2.putExtra("usage", true);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intent2);
		} catch (Exception e) {
			e.getStackTrace();
		}


		try {
			final Intent intent_setting = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
			// NEW_TASK combined with CLEAR_TASK clears the task the settings activity goes into
			// before it starts there. This activity therefore is not below it, and the return path
			// runs through onResume when the user comes back.
			intent_setting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			this.startActivity(intent_setting);
		} catch (Exception ee) {
			ee.getStackTrace();
		}
	}

	/**
	 * Step handler for the modify-system-settings access, attached to row 3. It follows the same
	 * stop, restart and launch order as openUsageSettings, with the "system" extra.
	 */
	private void openWriteSettings(View v) {

		//back時の処理
		try {
			// サービス停止
			Intent serviceIntent = new Intent(this, MP_PermissionAutobackService.class);
			stopService(serviceIntent);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			Intent intent2 = new Intent(this, MP_PermissionAutobackService.class);
			intent2.putExtra("system", true);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intent2);
		} catch (Exception e) {
			e.getStackTrace();
		}


		try {
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			// The "package:" URI scopes the screen to this app, so the user lands on its own
			// toggle instead of a list of apps.
			intent.setData(Uri.parse("package:" + getPackageName()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Step handler for write-external-storage, attached to row 6. storage_syokaizumi becomes true
	 * only after a result for request code 100 arrives. On the first tap it is false, so the
	 * system request dialog is shown. Later taps still request while the platform reports that a
	 * rationale should be shown. When the flag is true and no rationale is reported, the app
	 * details settings page opens instead, because a request would not show a dialog in that
	 * state.
	 */
	private void onStorageClick(View view) {

		//back時の処理
		try {
			// サービス停止
			Intent serviceIntent = new Intent(this, MP_PermissionAutobackService.class);
			stopService(serviceIntent);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			Intent intent2 = new Intent(this, MP_PermissionAutobackService.class);
			intent2.putExtra("storage", true);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intent2);
		} catch (Exception e) {
			e.getStackTrace();
		}


		// Both conditions must hold to go to settings. For example, flag true and rationale true
		// (one earlier denial) still takes the request branch below.
		if (prefs.getBoolean("storage_syokaizumi", false) && !ActivityCompat.shouldShowRequestPermissionRationale(MP_PermissionActivity
				.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// 過去に承認されず、今後も許否を確認する必要ない場合は設定画面のアプリケーションの詳細画面を表示する
			try {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// Uri.fromParts("package", name, null) builds the same package URI form as
				// Uri.parse("package:" + name) used elsewhere.
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} catch (Exception e1) {
				e1.getStackTrace();
			}
		} else {
			try {
				// Request code 100 is the one onRequestPermissionsResult maps to
				// storage_syokaizumi; changing it here requires changing it there.
				ActivityCompat.requestPermissions(MP_PermissionActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
			} catch (Exception e1) {
				e1.getStackTrace();
			}
		}

	}

	/**
	 * Step handler for fine location, attached to row 7. It uses the same flag-and-rationale
	 * choice as onStorageClick, with location_syokaizumi and request code 101.
	 */
	private void onLocationClick(View view) {

		//back時の処理
		try {
			// サービス停止
			Intent serviceIntent = new Intent(this, MP_PermissionAutobackService.class);
			stopService(serviceIntent);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			Intent intent2 = new Intent(this, MP_PermissionAutobackService.class);
			intent2.putExtra("location", true);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intent2);
		} catch (Exception e) {
			e.getStackTrace();
		}




			// Requests while the flag is unset or a rationale is reported; otherwise it sends the
			// user to the app details page, where the permission can still be changed.
			if (prefs.getBoolean("location_syokaizumi", false) && !ActivityCompat.shouldShowRequestPermissionRationale(MP_PermissionActivity
					.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				// 過去に承認されず、今後も許否を確認する必要ない場合は設定画面のアプリケーションの詳細画面を表示する
				try {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.fromParts("package", getPackageName(), null));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				} catch (Exception e1) {
					e1.getStackTrace();
				}
			} else {
				try {
					// Code 101 sets location_syokaizumi in onRequestPermissionsResult.
					ActivityCompat.requestPermissions(MP_PermissionActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
				} catch (Exception e1) {
					e1.getStackTrace();
				}
			}

	}

	/**
	 * Step handler for Bluetooth connect, attached to row 8. It uses the same decision as the
	 * storage and location handlers, keyed by bluetooth_syokaizumi and request code 102. No SDK
	 * level check is done here before naming BLUETOOTH_CONNECT.
	 */
	private void onBluetoothClick(View view) {

		//back時の処理
		try {
			// サービス停止
			Intent serviceIntent = new Intent(this, MP_PermissionAutobackService.class);
			stopService(serviceIntent);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			Intent intent2 = new Intent(this, MP_PermissionAutobackService.class);
			intent2.putExtra("bluetooth", true);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intent2);
		} catch (Exception e) {
			e.getStackTrace();
		}




			// The settings branch is taken only after at least one recorded request result and
			// when the platform reports no rationale.
			if (prefs.getBoolean("bluetooth_syokaizumi", false) && !ActivityCompat.shouldShowRequestPermissionRationale(MP_PermissionActivity
					.this, Manifest.permission.BLUETOOTH_CONNECT)) {
				// 過去に承認されず、今後も許否を確認する必要ない場合は設定画面のアプリケーションの詳細画面を表示する
				try {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.fromParts("package", getPackageName(), null));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				} catch (Exception e1) {
					e1.getStackTrace();
				}
			} else {
				try {
					// Code 102 sets bluetooth_syokaizumi in onRequestPermissionsResult.
					ActivityCompat.requestPermissions(MP_PermissionActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 102);
				} catch (Exception e1) {
					e1.getStackTrace();
				}
			}


	}

	/**
	 * Step handler for all-files access, attached to row 9. Unlike the other storage step, it
	 * reads no preference flag and sends no runtime request. Every tap opens the all-files-access
	 * settings screen for this package after restarting the helper service with
	 * "manage_external_storage".
	 */
	private void onManageStorageClick(View view) {

		//back時の処理
		try {
			// サービス停止
			Intent serviceIntent = new Intent(this, MP_PermissionAutobackService.class);
			stopService(serviceIntent);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			Intent intent2 = new Intent(this, MP_PermissionAutobackService.class);
			intent2.putExtra("manage_external_storage", true);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intent2);
		} catch (Exception e) {
			e.getStackTrace();
		}

		try {
			Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
			intent.setData(Uri.fromParts("package", getPackageName(), null));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		} catch (Exception e1) {
			e1.getStackTrace();
		}
	}

	/**
	 * Step handler for notifications, attached to row 10. On API 33 and above it uses the same
	 * flag-and-rationale choice as the other runtime steps, with notification_syokaizumi and code
	 * 103. Below API 33 there is nothing to request, so it always opens the app details page,
	 * where notifications are switched.
	 */
	private void onNotificationClick(View view) {

		//back時の処理
		try {
			// サービス停止
			Intent serviceIntent = new Intent(this, MP_PermissionAutobackService.class);
			stopService(serviceIntent);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			Intent intent2 = new Intent(this, MP_PermissionAutobackService.class);
			intent2.putExtra("notification", true);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intent2);
		} catch (Exception e) {
			e.getStackTrace();
		}

		// TIRAMISU (API 33) is the first SDK level where POST_NOTIFICATIONS can be requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Reached only on API 33 and above, so POST_NOTIFICATIONS exists on the device
			// whenever it is named here.
			if (prefs.getBoolean("notification_syokaizumi", false) && !ActivityCompat.shouldShowRequestPermissionRationale(MP_PermissionActivity
					.this, Manifest.permission.POST_NOTIFICATIONS)) {
				// 過去に承認されず、今後も許否を確認する必要ない場合は設定画面のアプリケーションの詳細画面を表示する
				try {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.fromParts("package", getPackageName(), null));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				} catch (Exception e1) {
					e1.getStackTrace();
				}
			} else {
				try {
					// Code 103 sets notification_syokaizumi in onRequestPermissionsResult.
					ActivityCompat.requestPermissions(MP_PermissionActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 103);
				} catch (Exception e1) {
					e1.getStackTrace();
				}
			}
		} else {
			// Pre-33 path: the helper service has already been restarted with "notification"
			// above, and then the details page opens.
			try {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} catch (Exception ee) {
				ee.getStackTrace();
			}
		}


	}

	// SYSTEM_ALERT_WINDOW の変更を通知
	private void onOpChanged(String op, String packageName) {

		// The watcher is registered with no package filter, so callbacks can arrive for other apps
		// or ops; only this app's overlay op passes.
		if (getPackageName().equals(packageName) && AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW.equals(op)) {
			// XOR with true flips the shared flag. checkOverlayPermission sets it to false just
			// before opening settings, so the first matching change turns it true.
			PermissionChecker.promptPending ^= true;
			if (PermissionChecker.promptPending) {
				// When the flag becomes true, the time is stored for the 20000 ms window in
				// updateViews, and watching stops. opChangedListener itself stays non-null, so
				// checkOverlayPermission will not register it again in this instance.
				PermissionChecker.lastPromptTime = System.currentTimeMillis();
				appOpsManager.stopWatchingMode(opChangedListener);
			}
		}
	}

	/**
	 * Builds and shows the accessibility confirmation dialog used by row 4. The dialog text comes
	 * from accessDescDialog. The OK button leads to the accessibility settings; cancel, or a tap
	 * outside since the dialog is cancelable, just closes it. The fields okButton, cancelButton,
	 * accessTextView and dialog are replaced on each call, and the listeners below refer to the
	 * dialog field.
	 */
	void showAccessDialog(Context context) {
		final View dialogView = View.inflate(context, R.layout.mp_access_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		okButton = dialogView.findViewById(R.id.ok_btn);
		cancelButton = dialogView.findViewById(R.id.cancel_btn);
		accessTextView = dialogView.findViewById(R.id.access_text);
		// setText receives whatever onCreate read for "access_desc_dialog", which is null when
		// that extra is missing.
		accessTextView.setText(accessDescDialog);

		builder.setView(dialogView);
		dialog = builder.create();
		// A transparent window background lets the inflated layout's own background define the
		// dialog's visible shape.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);
		dialog.show();

		// OK closes the dialog first, then follows the same service stop-and-restart order as the
		// other step handlers before leaving for settings.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.dismiss();

				try {
					stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
					Intent intent2 = new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class);
					// Besides the step flag, this start also passes the accessibility package,
					// unlike the other steps, which send only a boolean.
					intent2.putExtra("access", true);
					intent2.putExtra("access_package", accessPackage);
					intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startService(intent2);
				} catch (Exception e) {
					e.getStackTrace();
				}
				// Opening the settings page is left to PermissionChecker with the same package
				// used by the pending check in updateViews.
				PermissionChecker.openAccessibilitySettings(MP_PermissionActivity.this, accessPackage);


			}
		});
		// Cancel only closes the dialog; the row stays active, so the user can open it again.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});


	}

	/**
	 * Recomputes the whole list on each onResume. It looks up every row's views, copies the
	 * descriptions, hides rows whose step flag is false, and numbers the visible ones. The else-if
	 * chain then activates the first enabled step whose PermissionChecker test reports it missing.
	 * If no step matches, the highlight stage is skipped and the rows keep their layout styling.
	 * It depends on setContentView having run in onCreate, which happens only when
	 * checkPermissions returned true there.
	 */
	void updateViews() {

		rippleLayout1 = findViewById(R.id.ripple1);
		textView1 = findViewById(R.id.text1);
		animView1 = findViewById(R.id.anim1);
		rippleLayout2 = findViewById(R.id.ripple2);
		textView2 = findViewById(R.id.text2);
		animView2 = findViewById(R.id.anim2);
		rippleLayout3 = findViewById(R.id.ripple3);
		textView3 = findViewById(R.id.text3);
		animView3 = findViewById(R.id.anim3);
		rippleLayout4 = findViewById(R.id.ripple4);
		textView4 = findViewById(R.id.text4);
		animView4 = findViewById(R.id.anim4);

		titleView1 = findViewById(R.id.text1_title);
		titleView2 = findViewById(R.id.text2_title);
		titleView3 = findViewById(R.id.text3_title);
		titleView4 = findViewById(R.id.text4_title);

		setsumeiView1 = findViewById(R.id.text1_setsumei);
		setsumeiView2 = findViewById(R.id.text2_setsumei);
		setsumeiView3 = findViewById(R.id.text3_setsumei);
		setsumeiView4 = findViewById(R.id.text4_setsumei);

		// Rows 1 to 4 receive the overlay, usage, system and accessibility descriptions, in that
		// order; rows 6 to 10 follow below.
		setsumeiView1.setText(overlayDesc);
		setsumeiView2.setText(usageDesc);
		setsumeiView3.setText(systemDesc);
		setsumeiView4.setText(accessDesc);

		rippleLayout6 = findViewById(R.id.ripple6);
		textView6 = findViewById(R.id.text6);
		animView6 = findViewById(R.id.anim6);

		titleView6 = findViewById(R.id.text6_title);

		setsumeiView6 = findViewById(R.id.text6_setsumei);
		setsumeiView6.setText(storageDesc);

		rippleLayout7 = findViewById(R.id.ripple7);
		textView7 = findViewById(R.id.text7);
		animView7 = findViewById(R.id.anim7);

		titleView7 = findViewById(R.id.text7_title);

		setsumeiView7 = findViewById(R.id.text7_setsumei);
		setsumeiView7.setText(locationDesc);

		rippleLayout8 = findViewById(R.id.ripple8);
		textView8 = findViewById(R.id.text8);
		animView8 = findViewById(R.id.anim8);

		titleView8 = findViewById(R.id.text8_title);

		setsumeiView8 = findViewById(R.id.text8_setsumei);
		setsumeiView8.setText(bluetoothDesc);

		rippleLayout9 = findViewById(R.id.ripple9);
		textView9 = findViewById(R.id.text9);
		animView9 = findViewById(R.id.anim9);

		titleView9 = findViewById(R.id.text9_title);

		setsumeiView9 = findViewById(R.id.text9_setsumei);
		setsumeiView9.setText(manageStorageDesc);


		rippleLayout10 = findViewById(R.id.ripple10);
		textView10 = findViewById(R.id.text10);
		animView10 = findViewById(R.id.anim10);

		titleView10 = findViewById(R.id.text10_title);

		setsumeiView10 = findViewById(R.id.text10_setsumei);
		setsumeiView10.setText(notificationDesc);


		// Rows for disabled steps become GONE so they take no space. Enabled rows are never set
		// back to VISIBLE here, so their visibility comes from the layout.
		if (!overlayEnabled) {
			rippleLayout1.setVisibility(View.GONE);
		}
		if (!usageEnabled) {
			rippleLayout2.setVisibility(View.GONE);
		}
		if (!systemEnabled) {
			rippleLayout3.setVisibility(View.GONE);
		}
		if (!accessEnabled) {
			rippleLayout4.setVisibility(View.GONE);
		}
		if (!storageEnabled) {
			rippleLayout6.setVisibility(View.GONE);
		}
		if (!locationEnabled) {
			rippleLayout7.setVisibility(View.GONE);
		}
		if (!bluetoothEnabled) {
			rippleLayout8.setVisibility(View.GONE);
		}
		if (!manageStorageEnabled) {
			rippleLayout9.setVisibility(View.GONE);
		}

		if (!notificationEnabled) {
			rippleLayout10.setVisibility(View.GONE);
		}

		// Numbers follow the chain order, not the row ids: overlay, usage, system, storage,
		// location, bluetooth, all-files, accessibility, notification. For example, with only
		// usage, storage and notification enabled, rows 2, 6 and 10 show 1, 2 and 3.
		int no = 0;
		if (overlayEnabled) {
			textView1.setText(String.valueOf(++no));
		}
		if (usageEnabled) {
			textView2.setText(String.valueOf(++no));
		}
		if (systemEnabled) {
			textView3.setText(String.valueOf(++no));
		}
		if (storageEnabled) {
			textView6.setText(String.valueOf(++no));
		}
		if (locationEnabled) {
			textView7.setText(String.valueOf(++no));
		}
		if (bluetoothEnabled) {
			textView8.setText(String.valueOf(++no));
		}
		if (manageStorageEnabled) {
			textView9.setText(String.valueOf(++no));
		}
		if (accessEnabled) {
			textView4.setText(String.valueOf(++no));
		}
		if (notificationEnabled) {
			textView10.setText(String.valueOf(++no));
		}


		// Overlay is active when enabled and not yet granted, unless a change was seen less than
		// 20000 ms ago. For example, onOpChanged sets promptPending at time 1000. At 5000, 1000 +
		// 20000 = 21000 is not below 5000, so this branch is skipped and the next step is tested.
		// At 22000 the branch applies again if overlays are still denied.
		if (overlayEnabled && !PermissionChecker
				.canDrawOverlays(MP_PermissionActivity.this)
				&& (!PermissionChecker.promptPending
				|| PermissionChecker.lastPromptTime + 20000L < System.currentTimeMillis())) {
			// Each branch shows and plays only its own animation, hiding the other eight with
			// INVISIBLE so row heights stay unchanged.
			animView1.setVisibility(View.VISIBLE);
			animView1.playAnimation();
			animView2.setVisibility(View.INVISIBLE);
			animView3.setVisibility(View.INVISIBLE);
			animView6.setVisibility(View.INVISIBLE);
			animView7.setVisibility(View.INVISIBLE);
			animView8.setVisibility(View.INVISIBLE);
			animView9.setVisibility(View.INVISIBLE);
			animView10.setVisibility(View.INVISIBLE);
			animView4.setVisibility(View.INVISIBLE);

			rippleLayout1.setEnabled(true);
			// The two-argument getColor with a theme exists from API 23; older devices use the
			// one-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView1.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
			} else {
				textView1.setTextColor(getResources().getColor(R.color.mp_textColor));
			}
			// mp_rounded_textview with mp_textColor marks the active step; the other rows get
			// mp_rounded_textview2 and mp_textColor16.
			textView1.setBackgroundResource(R.drawable.mp_rounded_textview);
			rippleLayout2.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView2.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView2.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView2.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout3.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView3.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView3.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView3.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout6.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView6.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView6.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView6.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout7.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView7.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView7.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView7.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout8.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView8.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView8.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView8.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout9.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView9.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView9.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView9.setBackgroundResource(R.drawable.mp_rounded_textview2);

			rippleLayout10.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView10.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView10.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView10.setBackgroundResource(R.drawable.mp_rounded_textview2);

			rippleLayout4.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView4.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView4.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView4.setBackgroundResource(R.drawable.mp_rounded_textview2);
			// A listener is attached only to the active row. Rows activated in earlier passes keep
			// their listeners, but setEnabled(false) stops them from calling onClick.
			rippleLayout1.setOnClickListener(view -> onOverlayClick(view));
		} else if (usageEnabled && !PermissionChecker.hasUsageStatsPermission(MP_PermissionActivity.this)) {
			animView2.setVisibility(View.VISIBLE);
			animView2.playAnimation();
			animView1.setVisibility(View.INVISIBLE);
			animView3.setVisibility(View.INVISIBLE);
			animView6.setVisibility(View.INVISIBLE);
			animView7.setVisibility(View.INVISIBLE);
			animView8.setVisibility(View.INVISIBLE);
			animView9.setVisibility(View.INVISIBLE);
			animView10.setVisibility(View.INVISIBLE);
			animView4.setVisibility(View.INVISIBLE);

			rippleLayout2.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView2.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
			} else {
				textView2.setTextColor(getResources().getColor(R.color.mp_textColor));
			}
			textView2.setBackgroundResource(R.drawable.mp_rounded_textview);
			rippleLayout1.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView1.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView1.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView1.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout3.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView3.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView3.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView3.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout6.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView6.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView6.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView6.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout7.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView7.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView7.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView7.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout8.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView8.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView8.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView8.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout9.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView9.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView9.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView9.setBackgroundResource(R.drawable.mp_rounded_textview2);

			rippleLayout10.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView10.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView10.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView10.setBackgroundResource(R.drawable.mp_rounded_textview2);

			rippleLayout4.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView4.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView4.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView4.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout2.setOnClickListener(view -> openUsageSettings(view));
		} else if (systemEnabled && !PermissionChecker
				.canWriteSettings(MP_PermissionActivity.this)) {
			// System settings step: activates row 3 and binds openWriteSettings when the step is
			// enabled and canWriteSettings returns false.
			animView3.setVisibility(View.VISIBLE);
			animView3.playAnimation();
			animView1.setVisibility(View.INVISIBLE);
			animView2.setVisibility(View.INVISIBLE);
			animView6.setVisibility(View.INVISIBLE);
			animView7.setVisibility(View.INVISIBLE);
			animView8.setVisibility(View.INVISIBLE);
			animView9.setVisibility(View.INVISIBLE);
			animView10.setVisibility(View.INVISIBLE);
			animView4.setVisibility(View.INVISIBLE);
			rippleLayout3.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView3.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
			} else {
				textView3.setTextColor(getResources().getColor(R.color.mp_textColor));
			}
			textView3.setBackgroundResource(R.drawable.mp_rounded_textview);
			rippleLayout1.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView1.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView1.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView1.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout2.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView2.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView2.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView2.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout6.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView6.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView6.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView6.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout7.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView7.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView7.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView7.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout8.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView8.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView8.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView8.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout9.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView9.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView9.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView9.setBackgroundResource(R.drawable.mp_rounded_textview2);

			rippleLayout10.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView10.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView10.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView10.setBackgroundResource(R.drawable.mp_rounded_textview2);

			rippleLayout4.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView4.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView4.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView4.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout3.setOnClickListener(view -> openWriteSettings(view));
		} else if (storageEnabled && !PermissionChecker
				.hasStoragePermission(MP_PermissionActivity.this)) {
			// Storage step: row 6 with onStorageClick, which chooses between the request dialog
			// and the details page.
			animView6.setVisibility(View.VISIBLE);
			animView6.playAnimation();
			animView1.setVisibility(View.INVISIBLE);
			animView2.setVisibility(View.INVISIBLE);
			animView3.setVisibility(View.INVISIBLE);
			animView7.setVisibility(View.INVISIBLE);
			animView8.setVisibility(View.INVISIBLE);
			animView9.setVisibility(View.INVISIBLE);
			animView10.setVisibility(View.INVISIBLE);
			animView4.setVisibility(View.INVISIBLE);
			rippleLayout6.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView6.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
			} else {
				textView6.setTextColor(getResources().getColor(R.color.mp_textColor));
			}
			textView6.setBackgroundResource(R.drawable.mp_rounded_textview);
			rippleLayout1.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView1.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView1.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView1.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout2.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView2.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView2.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView2.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout3.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView3.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView3.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView3.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout7.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView7.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView7.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView7.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout8.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView8.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView8.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView8.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout9.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView9.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView9.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView9.setBackgroundResource(R.drawable.mp_rounded_textview2);

			rippleLayout10.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView10.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView10.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView10.setBackgroundResource(R.drawable.mp_rounded_textview2);

			rippleLayout4.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView4.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView4.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView4.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout6.setOnClickListener(view -> onStorageClick(view));
		} else if (locationEnabled && !PermissionChecker
				.hasLocationPermission(MP_PermissionActivity.this)) {
			// Location step: row 7 with onLocationClick, tested by hasLocationPermission.
			animView7.setVisibility(View.VISIBLE);
			animView7.playAnimation();
			animView1.setVisibility(View.INVISIBLE);
			animView2.setVisibility(View.INVISIBLE);
			animView3.setVisibility(View.INVISIBLE);
			animView6.setVisibility(View.INVISIBLE);
			animView8.setVisibility(View.INVISIBLE);
			animView9.setVisibility(View.INVISIBLE);
			animView10.setVisibility(View.INVISIBLE);
			animView4.setVisibility(View.INVISIBLE);
			rippleLayout7.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView7.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
			} else {
				textView7.setTextColor(getResources().getColor(R.color.mp_textColor));
			}
			textView7.setBackgroundResource(R.drawable.mp_rounded_textview);
			rippleLayout1.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView1.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView1.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView1.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout2.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView2.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView2.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView2.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout3.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView3.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView3.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView3.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout6.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView6.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView6.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView6.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout8.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView8.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView8.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView8.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout9.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView9.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView9.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView9.setBackgroundResource(R.drawable.mp_rounded_textview2);

			rippleLayout10.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView10.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView10.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView10.setBackgroundResource(R.drawable.mp_rounded_textview2);

			rippleLayout4.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView4.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView4.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView4.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout7.setOnClickListener(view -> onLocationClick(view));
		} else if (bluetoothEnabled && !PermissionChecker
				.hasBluetoothPermission(MP_PermissionActivity.this)) {
			// Bluetooth step: row 8 with onBluetoothClick, tested by hasBluetoothPermission.
			animView8.setVisibility(View.VISIBLE);
			animView8.playAnimation();
			animView1.setVisibility(View.INVISIBLE);
			animView2.setVisibility(View.INVISIBLE);
			animView3.setVisibility(View.INVISIBLE);
			animView6.setVisibility(View.INVISIBLE);
			animView7.setVisibility(View.INVISIBLE);
			animView9.setVisibility(View.INVISIBLE);
			animView10.setVisibility(View.INVISIBLE);
			animView4.setVisibility(View.INVISIBLE);
			rippleLayout8.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView8.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
			} else {
				textView8.setTextColor(getResources().getColor(R.color.mp_textColor));
			}
			textView8.setBackgroundResource(R.drawable.mp_rounded_textview);
			rippleLayout1.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView1.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView1.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView1.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout2.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView2.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView2.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView2.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout3.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView3.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView3.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView3.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout6.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView6.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView6.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView6.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout7.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView7.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView7.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView7.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout9.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView9.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView9.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView9.setBackgroundResource(R.drawable.mp_rounded_textview2);

			rippleLayout10.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView10.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView10.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView10.setBackgroundResource(R.drawable.mp_rounded_textview2);

			rippleLayout4.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView4.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView4.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView4.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout8.setOnClickListener(view -> onBluetoothClick(view));

		} else if (manageStorageEnabled && !PermissionChecker
				.hasAllFilesAccess(MP_PermissionActivity.this)) {
			// All-files step: row 9 with onManageStorageClick, tested by hasAllFilesAccess.
			animView9.setVisibility(View.VISIBLE);
			animView9.playAnimation();
			animView1.setVisibility(View.INVISIBLE);
			animView2.setVisibility(View.INVISIBLE);
			animView3.setVisibility(View.INVISIBLE);
			animView6.setVisibility(View.INVISIBLE);
			animView7.setVisibility(View.INVISIBLE);
			animView8.setVisibility(View.INVISIBLE);
			animView10.setVisibility(View.INVISIBLE);
			animView4.setVisibility(View.INVISIBLE);
			rippleLayout9.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView9.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
			} else {
				textView9.setTextColor(getResources().getColor(R.color.mp_textColor));
			}
			textView9.setBackgroundResource(R.drawable.mp_rounded_textview);
			rippleLayout1.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView1.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView1.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView1.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout2.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView2.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView2.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView2.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout3.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView3.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView3.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView3.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout6.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView6.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView6.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView6.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout7.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView7.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView7.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView7.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout8.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView8.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView8.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView8.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout10.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView10.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView10.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView10.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout4.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView4.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView4.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView4.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout9.setOnClickListener(view -> onManageStorageClick(view));
		} else if (accessEnabled && !PermissionChecker
				.isAccessibilityServiceEnabled(MP_PermissionActivity.this, accessPackage)) {
			// Accessibility step: row 4, tested against accessPackage. Its click opens the
			// confirmation dialog through onAccessClick instead of going straight to settings,
			// even though row 4 comes before row 6 in the layout ids.
			animView4.setVisibility(View.VISIBLE);
			animView4.playAnimation();
			animView1.setVisibility(View.INVISIBLE);
			animView2.setVisibility(View.INVISIBLE);
			animView3.setVisibility(View.INVISIBLE);
			animView6.setVisibility(View.INVISIBLE);
			animView7.setVisibility(View.INVISIBLE);
			animView8.setVisibility(View.INVISIBLE);
			animView9.setVisibility(View.INVISIBLE);
			animView10.setVisibility(View.INVISIBLE);
			rippleLayout4.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView4.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
			} else {
				textView4.setTextColor(getResources().getColor(R.color.mp_textColor));
			}
			textView4.setBackgroundResource(R.drawable.mp_rounded_textview);
			rippleLayout1.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView1.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView1.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView1.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout2.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView2.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView2.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView2.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout3.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView3.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView3.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView3.setBackgroundResource(R.drawable.mp_rounded_textview2);

			rippleLayout6.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView6.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView6.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView6.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout7.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView7.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView7.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView7.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout8.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView8.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView8.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView8.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout9.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView9.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView9.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView9.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout10.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView10.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView10.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView10.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout4.setOnClickListener(view -> onAccessClick(view));
		} else if (notificationEnabled && !PermissionChecker
				.hasNotificationPermission(MP_PermissionActivity.this)) {
			// Notification step is last in the chain, so it is activated only once every other
			// enabled step reports granted, or overlay is within its window.
			animView10.setVisibility(View.VISIBLE);
			animView10.playAnimation();
			animView1.setVisibility(View.INVISIBLE);
			animView2.setVisibility(View.INVISIBLE);
			animView3.setVisibility(View.INVISIBLE);
			animView6.setVisibility(View.INVISIBLE);
			animView7.setVisibility(View.INVISIBLE);
			animView8.setVisibility(View.INVISIBLE);
			animView9.setVisibility(View.INVISIBLE);
			animView4.setVisibility(View.INVISIBLE);
			rippleLayout10.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView10.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
			} else {
				textView10.setTextColor(getResources().getColor(R.color.mp_textColor));
			}
			textView10.setBackgroundResource(R.drawable.mp_rounded_textview);
			rippleLayout1.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView1.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView1.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView1.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout2.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView2.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView2.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView2.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout3.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView3.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView3.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView3.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout6.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView6.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView6.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView6.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout7.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView7.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView7.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView7.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout8.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView8.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView8.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView8.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout9.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView9.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView9.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView9.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout4.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				textView4.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
			} else {
				textView4.setTextColor(getResources().getColor(R.color.mp_textColor16));
			}
			textView4.setBackgroundResource(R.drawable.mp_rounded_textview2);
			rippleLayout10.setOnClickListener(view -> onNotificationClick(view));
		}
	}

	/**
	 * Handler behind row 1. When overlays are already allowed, it only marks promptPending true,
	 * which suppresses the overlay branch in updateViews for 20000 ms measured from the stored
	 * lastPromptTime. Otherwise it registers the op watcher once per instance, resets
	 * promptPending to false, restarts the helper service with "overlay", and opens the overlay
	 * permission screen for this package.
	 */
	public void checkOverlayPermission() {
		try {
			if (PermissionChecker.canDrawOverlays(MP_PermissionActivity.this)) {
				PermissionChecker.promptPending = true;
			} else {
				// setup change listener if not yet
				if (opChangedListener == null) {
					// システムサービス AppOpsManager を取得
					appOpsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
					PermissionChecker.promptPending = PermissionChecker.canDrawOverlays(MP_PermissionActivity.this);
					// The lambda forwards to onOpChanged, and the same object is later passed to
					// stopWatchingMode in onOpChanged and onDestroy, so it must stay in the field.
					opChangedListener = (op, packageName) -> onOpChanged(op, packageName);
					// The package argument is null, so the filtering is done by onOpChanged, which
					// compares the reported package and op.
					appOpsManager.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, null, opChangedListener);
				}

				// Starting from false makes the first matching change in onOpChanged flip the flag
				// to true and record the time.
				PermissionChecker.promptPending = false;

				try {
					stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class));
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
					Intent intent2 = new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class);
					intent2.putExtra("overlay", true);
					intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startService(intent2);
				} catch (Exception e) {
					e.getStackTrace();
				}

				try {
					Intent overlayPermissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + this.getPackageName()));
					// The same new-task and clear-task flags as the other settings launches, so
					// control comes back to this screen through onResume.
					overlayPermissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					this.startActivity(overlayPermissionIntent);
				} catch (Exception ee) {
					ee.getStackTrace();
				}
			}
		} catch (Exception e) {
			// Any exception from the permission queries or watcher registration is caught here, so
			// a tap cannot end the activity.
			e.getStackTrace();
		}
	}

	/**
	 * Reads the step configuration from the intent and decides whether the screen is needed at
	 * all. When checkPermissions returns true, the layout is set and onResume goes on to fill it.
	 * When it returns false, the activity redirects to targetClass, subject to the 100 ms guard,
	 * and finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Same file name and mode as onRequestPermissionsResult, so flags written there are
		// visible to the click handlers.
		this.prefs = this.getSharedPreferences("mp", Context.MODE_MULTI_PROCESS);


		final Intent intent = getIntent();

		if (intent != null) {
			notificationEnabled = intent.getBooleanExtra("notification", false);
			// Each step has a boolean extra and a "_desc" extra with the same key prefix. A
			// missing boolean gives false, and a missing text gives null.
			notificationDesc = intent.getStringExtra("notification_desc");


			overlayEnabled = intent.getBooleanExtra("overlay", false);
			overlayDesc = intent.getStringExtra("overlay_desc");
			usageEnabled = intent.getBooleanExtra("usage", false);
			usageDesc = intent.getStringExtra("usage_desc");
			systemEnabled = intent.getBooleanExtra("system", false);
			systemDesc = intent.getStringExtra("system_desc");

			accessEnabled = intent.getBooleanExtra("access", false);
			accessDesc = intent.getStringExtra("access_desc");
			accessDescDialog = intent.getStringExtra("access_desc_dialog");
			// A missing "access_package" leaves null, which then reaches
			// isAccessibilityServiceEnabled and the service extra.
			accessPackage = intent.getStringExtra("access_package");

			storageEnabled = intent.getBooleanExtra("storage", false);
			storageDesc = intent.getStringExtra("storage_desc");

			locationEnabled = intent.getBooleanExtra("location", false);
			locationDesc = intent.getStringExtra("location_desc");

			bluetoothEnabled = intent.getBooleanExtra("bluetooth", false);
			bluetoothDesc = intent.getStringExtra("bluetooth_desc");

			manageStorageEnabled = intent.getBooleanExtra("manage_external_storage", false);
			manageStorageDesc = intent.getStringExtra("manage_external_storage_desc");

			// Resolution happens only for a non-null, non-empty name. A ClassNotFoundException is
			// printed and leaves the static targetClass at its previous value.
			targetClassName = intent.getStringExtra("class_name");
			if (targetClassName != null && !targetClassName.equals("")) {
				try {
					targetClass = Class.forName(targetClassName);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}

		} else {
			//intentが正常でない
			finish();
		}

		//権限チェック
		if (PermissionChecker.checkPermissions(this
				, overlayEnabled, usageEnabled, systemEnabled
				, storageEnabled, locationEnabled, bluetoothEnabled, manageStorageEnabled
				, accessEnabled, accessPackage, notificationEnabled)) {
			// The layout is set only on this path; updateViews depends on these views existing.
			setContentView(R.layout.mp_activity_permission);
		} else {
			// 前回の遷移から100ms以内は遷移しない
			if (lastRedirectTime < System.currentTimeMillis() - 100) {
				// For example, after a redirect at 1000 ms, a second attempt at 1050 ms fails 1000
				// < 950 and starts nothing, while an attempt at 1200 passes 1000 < 1100. The time
				// is recorded before the start call, and finish() below runs in every case.
				lastRedirectTime = System.currentTimeMillis();
				// With no resolved target, the redirect only closes this screen.
				if (targetClass != null) {
					Intent intent2 = new Intent(MP_PermissionActivity.this, targetClass);
					// NEW_TASK is set because the target is started as a separate task entry.
					intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent2);
				}
			}
			finish();
		}


	}


	/**
	 * Marks that a runtime request for a step has produced a result, whatever grantResults holds;
	 * a grant and a denial both set the flag. Codes 100 to 103 match the request calls in the
	 * storage, location, Bluetooth and notification handlers. The click handlers use the flag
	 * together with the rationale check to choose between asking again and opening app details.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 100) {
			// The preferences are reopened here instead of reusing the field, with the same file
			// name and mode.
			this.prefs = this.getSharedPreferences("mp", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("storage_syokaizumi", true);
			// apply() writes asynchronously, so a tap right after the result could still read the
			// old value from another process.
			editor.apply();
		} else if (requestCode == 101) {
			this.prefs = this.getSharedPreferences("mp", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("location_syokaizumi", true);
			editor.apply();
		} else if (requestCode == 102) {
			this.prefs = this.getSharedPreferences("mp", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("bluetooth_syokaizumi", true);
			editor.apply();
		} else if (requestCode == 103) {
			this.prefs = this.getSharedPreferences("mp", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("notification_syokaizumi", true);
			editor.apply();
		}
	}

	/**
	 * Runs on first display and on each return from a settings screen or request dialog. It stops
	 * the helper service, so it runs only while the user is away. It then repeats the same
	 * checkPermissions test as onCreate to refresh the list or redirect and close.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		//back時の処理解除
		try {
			// サービス停止
			Intent serviceIntent = new Intent(this, MP_PermissionAutobackService.class);
			// Stopped before the check, so the service is stopped on both outcomes, refresh and
			// redirect.
			stopService(serviceIntent);
		} catch (Exception e) {
			e.getStackTrace();
		}


		//権限チェック
		if (PermissionChecker.checkPermissions(this
				, overlayEnabled, usageEnabled, systemEnabled
				, storageEnabled, locationEnabled, bluetoothEnabled, manageStorageEnabled
				, accessEnabled, accessPackage, notificationEnabled)) {
			// A refresh re-runs the whole highlight chain, so granting the active step moves the
			// highlight to the next pending one.
			updateViews();
		} else {
			// 前回の遷移から100ms以内は遷移しない
			if (lastRedirectTime < System.currentTimeMillis() - 100) {
				lastRedirectTime = System.currentTimeMillis();
				if (targetClass != null) {
					Intent intent2 = new Intent(MP_PermissionActivity.this, targetClass);
					intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent2);
				}
			}
			finish();
		}

	}

	/**
	 * Bound to row 1 by updateViews; the view argument is unused by checkOverlayPermission.
	 */
	private void onOverlayClick(View view) {
		checkOverlayPermission();
	}

	/**
	 * Bound to row 4; passes this activity as the context that showAccessDialog uses to inflate
	 * and build the dialog.
	 */
	private void onAccessClick(View view) {
		showAccessDialog(MP_PermissionActivity.this);
	}

	/**
	 * Unregisters the overlay watcher if this instance created one. appOpsManager is set in the
	 * same block as the listener, so it is non-null whenever the listener is.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (opChangedListener != null) {
			appOpsManager.stopWatchingMode(opChangedListener);
		}

	}

}
