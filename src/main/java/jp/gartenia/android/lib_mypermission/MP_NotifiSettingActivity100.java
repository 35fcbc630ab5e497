/*
 * Opens the system notification settings for channel "my_channel_id_0111111" as soon as it is
 * created, then finishes at once without setting any layout. openNotificationSettings picks the
 * channel page when a channel id is given and falls back to the app-level page for a null id.
 */
package jp.gartenia.android.lib_mypermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

public class MP_NotifiSettingActivity100 extends Activity {


    public void openNotificationSettings(String channelId, Context context) {
        Intent intent = new Intent();

        // Android P and later also add NEW_TASK, while O up to P build the same intent without it.
        // Below O no action is set at all. EXTRA_APP_PACKAGE tells settings which app's page to
        // show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (channelId != null) {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            } else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            }
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelId != null) {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            } else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            }
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());

        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any failure to start the settings screen is caught, and finish() runs either way.
            openNotificationSettings("my_channel_id_0111111", this);
        } catch (Exception e) {
            e.getStackTrace();
        }
        finish();
    }

}
