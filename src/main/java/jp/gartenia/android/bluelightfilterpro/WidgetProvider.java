package jp.gartenia.android.bluelightfilterpro;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Home-screen widget; each update is drawn by WidgetService, which posts its foreground
 * notification on O and later.
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            Intent intent = new Intent(context, WidgetService.class);
            // From O a background start must be a foreground start, and WidgetService must then
            // post its notification within seconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
