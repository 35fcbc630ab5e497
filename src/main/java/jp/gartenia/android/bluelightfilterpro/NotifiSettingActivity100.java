/*
 * Opens the system notification settings for FilterService's channel and finishes at once, so it
 * shows no screen of its own. FilterService's notification opens this activity when tapped.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

public class NotifiSettingActivity100 extends Activity {



    /**
     * With a channel id it opens that channel's page, and with null it opens the app-wide page.
     * Only P and later add NEW_TASK. Below O the intent has no action or component, so
     * startActivity finds no activity and throws.
     */
    public void openChannelSettings(String channelId, Context context) {
        Intent intent = new Intent();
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
            // This must match FilterService's CHANNEL_ID, or the settings page for another
            // channel, or none, would open.
            String cid = "my_channel_id_0111111";
            openChannelSettings(cid, this);

        }catch (Exception e){ e.getStackTrace(); }

        // The activity finishes even when the settings launch threw.
        finish();
    }
}
