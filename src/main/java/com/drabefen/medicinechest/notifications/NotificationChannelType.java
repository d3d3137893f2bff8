/*
 * Kinds of notification channel, passed to NotificationChannels.createNotificationBuilder.
 */
package com.drabefen.medicinechest.notifications;

public enum NotificationChannelType {
    Reminder,
    Medicines,
    Feedback,
    DatabaseUpdate,
    Error
}
