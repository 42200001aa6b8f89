/*
 * Handles Firebase Cloud Messaging messages that reach the app. The sender is always logged. A
 * message with a notification payload is shown as a local notification whose text is the payload
 * body. Every such notification uses id 0, so a new message replaces one that is still showing.
 */
package ph.gov.valvator.agridocapp.flow.services;

import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ph.gov.valvator.agridocapp.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService  {

    private void sendNotification(String messageBody) {
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_grain)
                .setContentTitle("AgRiDOC app Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri);

        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages have no notification payload, so they are only logged.
        Log.d("AGRIDOCAPP_FIREBASE", "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("AGRIDOCAPP_FIREBASE", "Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getBody());
        }

        super.onMessageReceived(remoteMessage);
    }
}
