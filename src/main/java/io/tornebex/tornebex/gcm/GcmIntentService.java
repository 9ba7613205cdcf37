/*
 * Receives push messages delivered through Google Cloud Messaging and turns each one that carries
 * a non-empty "message" string into a system notification. onMessageReceived reads the payload
 * and, only for such messages, hands the text to sendNotification, which builds a notification
 * that opens MainActivity when tapped and uses the icon chosen by getNotificationIcon.
 */
package io.tornebex.tornebex.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import io.tornebex.tornebex.MainActivity;
import io.tornebex.tornebex.R;
import io.tornebex.tornebex.utils.LogUtil;

public class GcmIntentService extends GcmListenerService {

    /**
     * Used both as the notification id and as the PendingIntent request code, so a new message
     * replaces the notification still showing from the previous one instead of adding a second.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = "GcmIntentService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        // A payload with no "message" key or an empty one is logged but produces no notification.
        if (message!=null && !message.isEmpty()) {
            sendNotification(message);
        }
    }

    // Put the message into a notification
    private void sendNotification(String message) {
        LogUtil.d("create notif");
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front and closes the activities above
        // it, instead of starting another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle("TorneBex")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    // Gets the proper notification icon based on the user's Android version
    private int getNotificationIcon(){
        // Picks ic_notification on API 21 (Lollipop) and newer, and the launcher icon on older
        // versions.
        boolean whiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return whiteIcon ? R.drawable.ic_notification : R.drawable.ic_launcher;
    }
}
