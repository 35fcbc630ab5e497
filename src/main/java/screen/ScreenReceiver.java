/*
 * A BroadcastReceiver tied at construction to one ScreenListener, turning the two screen power
 * broadcasts into its two calls; any other action that reaches onReceive is ignored.
 */
package screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes screen on to the listener's startMonitoring and screen off to its stopMonitoring.
 */
public class ScreenReceiver extends BroadcastReceiver {
    private final ScreenListener listener;

    public ScreenReceiver(ScreenListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant means a null action matches neither branch instead of
        // throwing.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            listener.startMonitoring();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.stopMonitoring();
        }
    }
}
