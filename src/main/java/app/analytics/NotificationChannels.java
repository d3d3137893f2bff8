/*
 * Creates NotificationCompat builders for a NotificationChannelType, reading the sound, vibration
 * and ringtone settings from MedicineApp on every call. On Android O and later, the type maps to a
 * fixed channel id. A channel with the type's name, importance, lights, vibration and sound is
 * registered if the system has none under that id, and the builder is bound to that id. On older
 * versions no channel exists, so sound and default flags are set on the builder itself. The
 * NotificationManager is looked up once and kept in a static field.
 */
package app.analytics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.core.MedicineApp;

import com.drabefen.medicinechest.R;
import com.drabefen.medicinechest.notifications.NotificationChannelType;

public class NotificationChannels
{
    /**
     * Fetched from the first context passed on Android O or later, then reused; never set on older
     * versions.
     */
    private static NotificationManager notificationManager;

    public static NotificationCompat.Builder createNotificationBuilder(Context context, NotificationChannelType type)
    {
        NotificationCompat.Builder builder;

        boolean sound = MedicineApp.getSettings().isSoundEnabled();
        boolean vibration = MedicineApp.getSettings().isVibrateEnabled();
        Uri notificationSound = MedicineApp.getSettings().getRingtone();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = getChannelId(type);
            String channelName;
            int channelImportance;

            if (notificationManager == null)
            {
                notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            // A channel is created only once. After that the system keeps its sound, vibration and
            // importance, so later changes to the app's sound settings do not reach it.
            if (notificationManager.getNotificationChannel(channelId) == null)
            {
                channelImportance = getChannelImportance(type);
                channelName = getChannelName(context, type);
                NotificationChannel channel = new NotificationChannel(channelId, channelName, channelImportance);
                channel.enableLights(true);
                channel.enableVibration(vibration);

                // A null ringtone setting falls back to the system default notification sound.
                // That sound is used only when sound is enabled.
                if (notificationSound == null)
                {
                    notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                // With sound disabled the channel gets a null sound, which makes the channel
                // silent.
                channel.setSound(sound ? notificationSound : null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());

                notificationManager.createNotificationChannel(channel);
            }

            builder = new NotificationCompat.Builder(context, channelId);
        }
        else
        {
            builder = new NotificationCompat.Builder(context);
            // Outcomes of the steps below: sound on without a custom ringtone keeps DEFAULT_SOUND
            // and DEFAULT_LIGHTS. Sound on with a ringtone uses that ringtone and only
            // DEFAULT_LIGHTS. Sound off gives DEFAULT_LIGHTS alone. Vibration adds DEFAULT_VIBRATE
            // in every case, so sound off with vibration on gives DEFAULT_LIGHTS |
            // DEFAULT_VIBRATE.
            int defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
            if (sound)
            {
                // A custom sound replaces the default one
                if (notificationSound != null)
                {
                    builder.setSound(notificationSound);
                    defaults = Notification.DEFAULT_LIGHTS;
                }
            }
            else
            {
                defaults = Notification.DEFAULT_LIGHTS;
            }

            if (vibration)
            {
                defaults |= Notification.DEFAULT_VIBRATE;
            }

            builder.setDefaults(defaults);
        }

        return builder;
    }

    /**
     * Feedback and Reminder get high importance, DatabaseUpdate gets low, and all others get
     * default. The value takes effect only when the channel is first created.
     */
    private static int getChannelImportance(NotificationChannelType type)
    {
        int importance;

        switch (type)
        {
            case Feedback:
            case Reminder:
                importance = NotificationManager.IMPORTANCE_HIGH;
                break;
            case DatabaseUpdate:
                importance = NotificationManager.IMPORTANCE_LOW;
                break;
            case Medicines:
            case Error:
            default:
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
        }

        return importance;
    }

    /**
     * Each type maps to a fixed id. Changing an id here makes the next call create a new channel
     * with the current settings, while the system keeps the old channel under its old id.
     */
    private static String getChannelId(NotificationChannelType type)
    {
        String channelId;

        switch (type)
        {
            case Feedback:
                channelId = "feedback_v1";
                break;
            case Reminder:
                channelId = "reminder_v1";
                break;
            case Medicines:
                channelId = "medicines_v1";
                break;
            case Error:
                channelId = "error_v1";
                break;
            case DatabaseUpdate:
                channelId = "database_update_v1";
                break;
            default:
                channelId = "unknown_v1";
                break;
        }

        return channelId;
    }

    /**
     * Read only when a channel is created. Types not listed get an empty name.
     */
    private static String getChannelName(Context context, NotificationChannelType type)
    {
        String name;

        switch (type)
        {
            case Feedback:
                name = context.getString(R.string.notification_channel_feedback_title);
                break;
            case Reminder:
                name = context.getString(R.string.notification_channel_reminder_title);
                break;
            case Medicines:
                name = context.getString(R.string.notification_channel_medicines_title);
                break;
            case Error:
                name = context.getString(R.string.notification_channel_error_title);
                break;
            case DatabaseUpdate:
                name = context.getString(R.string.notification_channel_database_update_available_title);
                break;
            default:
                name = "";
                break;
        }

        return name;
    }
}
