/*
 * Handles each incoming FCM message: it parses three ids from the data, stores a notification row
 * with the receive time, then shows a notification whose tap opens MainActivity with every data
 * entry copied in as an extra. NotificationId links the stored row and the shown notification, and
 * it is also the pending intent's request code.
 */
package ir.lantara.app.services;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.lantara.app.AppDatabase;
import ir.lantara.app.MainActivity;
import ir.lantara.app.R;
import ir.lantara.app.persistence.NotificationModel;

import java.util.Map;

/**
 * Stores each received push message and shows it; tapping it opens MainActivity with the message
 * data as extras (url, notificationId, notificationSummaryId, headerId).
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        NotificationModel notification = new NotificationModel();
        // A missing or non-numeric id becomes 0 through toInt, so such messages are still stored.
        notification.NotificationId = toInt(data.get("notificationId"));
        notification.NotificationSummaryId = toInt(data.get("notificationSummaryId"));
        notification.HeaderId = toInt(data.get("headerId"));
        notification.ReceivedAt = System.currentTimeMillis();
        AppDatabase.getDatabase(this).notifications().insert(notification);

        Intent intent = new Intent(this, MainActivity.class);
        for (Map.Entry<String, String> entry : data.entrySet())
            intent.putExtra(entry.getKey(), entry.getValue());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // With NotificationId as the request code and FLAG_UPDATE_CURRENT, two messages with the
        // same id share one pending intent, and the newer extras replace the older ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notification.NotificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                        .setSmallIcon(android.R.drawable.stat_notify_chat)
                        .setContentTitle(data.get("title"))
                        .setContentText(data.get("body"))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        // A message with the same id as an earlier one replaces that notification on screen; e.g.
        // two messages with id 0 show as one.
        NotificationManagerCompat.from(this).notify(notification.NotificationId, builder.build());
    }

    private int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
