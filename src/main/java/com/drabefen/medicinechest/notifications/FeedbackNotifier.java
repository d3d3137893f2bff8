/*
 * Shows a notification that a new feedback reply has arrived. Tapping it opens the feedback screen
 * built by FeedbackManager.createIntent. The notification uses the Feedback channel, expands to
 * the full message and clears itself once tapped. It is posted through DialogUtils.notifySafely
 * under the fixed id 4, so a newer one replaces an older one still on screen. Each call also sends
 * an analytics event.
 */
package com.drabefen.medicinechest.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import app.analytics.BiReporter;
import app.analytics.DialogUtils;
import app.analytics.NotificationChannels;

import com.drabefen.medicinechest.R;
import com.drabefen.polli.FeedbackManager;

public class FeedbackNotifier {
    public static void showFeedbackNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final String message = context.getString(R.string.message_feedback_new);

        // FLAG_ONE_SHOT lets this PendingIntent be sent once. Request code 1 keeps it apart from
        // other activity PendingIntents whose intents are equal.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 1,
                FeedbackManager.createIntent(context,
                        context.getString(R.string.feedback_title),
                        context.getString(R.string.feedback_send_button))
                        , PendingIntent.FLAG_ONE_SHOT);

        final Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(message);
        final NotificationCompat.Builder builder = NotificationChannels.createNotificationBuilder(context, NotificationChannelType.Feedback);
        builder.setContentTitle(context.getString(R.string.message_feedback_new_title));
        builder.setContentText(message);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setLargeIcon(icon);
        builder.setAutoCancel(true);
        builder.setStyle(bigStyle);

        DialogUtils.notifySafely(manager, 4, builder.build());
        BiReporter.sendError("feedback", "response_received", "User notified about response in chat");
    }

}
