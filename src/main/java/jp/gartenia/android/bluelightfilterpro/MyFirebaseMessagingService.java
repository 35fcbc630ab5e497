/*
 * Receives Firebase Cloud Messaging pushes. For a message that has both data entries and a
 * notification part, it posts a sounding notification with that title and body on channel
 * "my_channel_id_03", and tapping it opens MainActivity. New registration tokens are passed to
 * sendRegistrationToServer, which does nothing with them.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public MyFirebaseMessagingService() {
    }


    NotificationCompat.Builder notificationBuilder;

    private void showNotification(String title,String text) {

        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, CLEAR_TOP removes the activities above it
        // instead of starting a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_MUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The builder names the channel before it is created. That is allowed because the channel
        // only has to exist when notify is called below.
        notificationBuilder = new NotificationCompat.Builder(this, "my_channel_id_03")
                .setSmallIcon(R.drawable.store_v)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, the channel's default importance controls the sound, not
            // setSound. The name "message" is what users see in system settings.
            NotificationChannel channel = new NotificationChannel("my_channel_id_03",
                    "message",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Posted on its own with id 6521, so it stays after the service stops.
        notificationManager.notify(6521, notificationBuilder.build());

    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the sender is logged, not the payload.
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());



        // A notification is only shown when the message carries data entries and a notification
        // part, which gives its title and body.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody());
        }

        remoteMessage.getNotification();
    }

    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        // Add custom implementation, as needed.
    }

}
