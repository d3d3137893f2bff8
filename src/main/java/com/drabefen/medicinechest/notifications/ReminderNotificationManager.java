/*
 * Schedules medicine reminders as exact system alarms and shows their notifications when they
 * fire. Each alarm is identified by a ReminderId packed into one int. That int serves as the
 * PendingIntent request code, the notification id and the "reminderId" extra, so a fired alarm
 * leads back to its kit, reminder and rule. onReceive either reschedules every reminder after boot
 * or package replacement, or shows a reminder. Showing a reminder sets the alarm for the next
 * occurrence, which keeps the chain going, and adds a repeat alarm when the schedule is paused.
 * Showing and bulk rescheduling do nothing unless the billing purchase is held.
 */
package com.drabefen.medicinechest.notifications;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import app.core.MedicineApp;
import app.medication.Dose;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.Schedule;
import app.analytics.BiReporter;
import app.analytics.DialogUtils;
import app.analytics.NotificationChannels;

import com.drabefen.medicinechest.R;
import com.drabefen.medicinechest.activities.ReminderActivity;
import com.drabefen.medicinechest.broadcast_receivers.ReminderBroadcastReceiver;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The alarms set here target this same class, so each firing returns to onReceive.
 */
public class ReminderNotificationManager extends BroadcastReceiver {
    /**
     * Packed layout, low bit first: kitId bits 0-4 (0-31), id bits 5-15 (0-2047), ruleIndex bits 16-24
     * (0-511), operation bits 25-28, snoozed bit 29, repeated bit 30. Bit 31 stays clear, so a
     * code is never negative.
     */
    public static class ReminderId {
        public final int kitId;
        public final int id;
        /**
         * Index of the schedule rule within the reminder
         */
        public final int ruleIndex;
        /**
         * Action to perform
         */
        public AlarmAction operation;
        /**
         * Whether the reminder was snoozed before
         */
        public final boolean snoozed;
        /**
         * Whether the alarm is a repeated one
         */
        public final boolean repeated;

        public enum AlarmAction {
            None,
            Alarm,
            CancelAlarm,
            SnoozeAlarm,
            TakeMedicine;

            /**
             * values() returns a new array on every call, so it is cached once.
             */
            private static final AlarmAction[] ALL = AlarmAction.values();

            public static AlarmAction fromOrdinal(int ordinal) {
                // The four-bit field allows ordinals up to 15. Any ordinal from 5 upward has no
                // action and throws ArrayIndexOutOfBoundsException.
                return ALL[ordinal];
            }
        }

        public ReminderId(int kitId, int id, int ruleIndex, AlarmAction operation, boolean snoozed, boolean repeated) {
            this.kitId = kitId;
            this.id = id;
            this.ruleIndex = ruleIndex;
            this.operation = operation;
            this.snoozed = snoozed;
            this.repeated = repeated;
        }

        /**
         * Reverses toRequestCode by masking up to each field's top bit and shifting down. Decoding
         * 33685827 gives kit 3, id 10 (323 >> 5), rule 2 (131395 >> 16), op 1 (Alarm), not snoozed
         * and not repeated.
         */
        public static ReminderId decode(int requestCode) {
            return new ReminderId(requestCode & 0x1F,            // kit id
                                  (requestCode & 0xFFFF) >> 5,   // id
                                  (requestCode & 0x1FFFFFF) >> 16,// rule index
                                  AlarmAction.fromOrdinal((requestCode & 0x1FFFFFFF) >> 25),
                                  (requestCode & 0x3FFFFFFF) >> 29 == 1,
                                  (requestCode >> 30) == 1);
        }

        /**
         * Fields are added without masking, so a value past its range spills into the next field.
         * For example, kit 3, id 10, ruleIndex 2, Alarm (1), not snoozed or repeated gives 3 + 320 +
         * 131072 + 33554432 = 33685827.
         */
        public int toRequestCode() {
            int requestCode = kitId;
            requestCode += (id << 5);
            requestCode += (ruleIndex << 16);
            // The ordinal order is part of the encoding, so reordering AlarmAction changes every
            // stored request code.
            requestCode += operation.ordinal() << 25;
            requestCode += (snoozed ? 1 : 0) << 29;
            requestCode += (repeated ? 1 : 0) << 30;

            return requestCode;
        }

        @Override
        public String toString() {
            return String.format("kit id: %s id: %s int_id: %s op: %d snooze: %s repeated: %s",
                                 kitId, id, ruleIndex,
                                 operation.ordinal(), snoozed, repeated);
        }
    }

    /**
     * Every combination of the snoozed and repeated flags may be pending for a rule. A reminder
     * with 3 rules therefore gives 12 cancellations, all using the Alarm action.
     */
    public static void cancelAlarms(Schedule reminder, Context context) {
        Context appContext = context.getApplicationContext();
        for (int id = 0; id < reminder.getRules().length; id++) {
            for (boolean snoozed : new boolean[] {true, false}) {
                for (boolean repeated : new boolean[] {true, false}) {
                    cancelAlarm(new ReminderId(reminder.getKitId(),
                                               reminder.getId(),
                                               id,
                                               ReminderId.AlarmAction.Alarm,
                                               snoozed,
                                               repeated),
                                appContext);
                }
            }
        }
    }

    /**
     * PendingIntents match on component and request code, not extras, so a bare intent finds the
     * one the alarm was set with. If none exists, FLAG_UPDATE_CURRENT creates one, and cancel then
     * discards it.
     */
    public static void cancelAlarm(ReminderId id, Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, ReminderNotificationManager.class);
        int requestCode = id.toRequestCode();
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
            appContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent.cancel();
    }

    /**
     * Only the repeated flag is forced on. The code equals scheduleRepeatAlarm's only when the
     * given operation is Alarm.
     */
    public static void cancelRepeatingAlarm(ReminderId reminderId, Context context) {
        Context appContext = context.getApplicationContext();

        cancelAlarm(new ReminderId(reminderId.kitId,
                                   reminderId.id,
                                   reminderId.ruleIndex,
                                   reminderId.operation,
                                   reminderId.snoozed,
                                   true), appContext);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A receiver may start in a fresh process, so app state is set up before any table is
        // read.
        MedicineApp.initializeFromContext(context);
        final String action = intent.getAction();
        // Alarms set through AlarmManager do not survive a reboot, so these broadcasts trigger a
        // full reschedule.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
            || "android.intent.action.QUICKBOOT_POWERON".equals(action)
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            rescheduleAllReminders(context);
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // -1 marks a missing extra. Every valid packed code is non-negative, so only alarm
        // broadcasts reach showReminder.
        int reminderId = intent.getIntExtra("reminderId", -1);
        long plannedTime = intent.getLongExtra("extra_planned_time", -1);
        // Only repeat alarms set by scheduleRepeatAlarm carry this extra.
        int previousId = intent.getIntExtra("extra_previous_id", -1);

        if (reminderId >= 0) {
            showReminder(context, manager, reminderId, plannedTime, previousId);
        }
    }

    private static void showReminder(Context context, NotificationManager manager, int reminderId, long plannedTime, int previousId) {
        // This returns before the next alarm is set at the end, so without the purchase the chain
        // of alarms stops here.
        if (!MedicineApp.getBilling().isPurchased()) return;

        ReminderId id = ReminderId.decode(reminderId);
        Medication kit = MedicineApp.getKitById(id.kitId);

        Schedule schedule = MedicineApp.getReminderTable().getById(kit,
                                                                        id.id);

        // An alarm left from before an edit may name a rule the reminder no longer has.
        if (schedule == null || !schedule.isActive() || id.ruleIndex >= schedule.getRules().length) return;
        Schedule.ScheduleRule scheduledIntake = schedule.getRules()[id.ruleIndex];
        // skip the notification when none of the doses has a medicine id
        boolean anyDoseHasItem = false;
        for (Schedule.ScheduledDose dose : scheduledIntake.getDoses()) {
            anyDoseHasItem |= dose.itemId != null;
        }
        if (!anyDoseHasItem) {
            return;
        }

        // A repeat alarm carries the id of the notification it follows, so that notification is
        // removed before the new one shows.
        if (id.repeated && previousId >= 0) {
            manager.cancel(previousId);
        }
        Medication medSet = MedicineApp.getKitRepository().getById(schedule.getKitId());

        String msgBody;
        // Shows up to six decimals and drops trailing zeros. 2.5 shows as "2.5", 1.0 as "1" and
        // 0.3333333 as "0.333333".
        final DecimalFormat format = new DecimalFormat("0.######");
        // A single dose is known to have a non-null itemId, because the check above passed.
        if (scheduledIntake.getDoses().size() == 1) {
            Medicine medicine = MedicineApp.getIntakeTable().medicines.getOne(medSet, scheduledIntake.getDoses().get(0).itemId);

            Dose dose = scheduledIntake.getDoses().get(0).dose;
            msgBody = context.getString(R.string.notification_reminder_intake_description,
                                        medicine.getName(),
                                        format.format(dose.getAmount()), dose.getForm());
        } else {
            // Doses without a medicine are left out of the text, but the count passed below
            // includes them. Two doses with only one medicine give a count of 2 and a single line.
            String intakeDescription = "";
            for (Schedule.ScheduledDose intake : scheduledIntake.getDoses()) {
                if (intake.itemId != null) {
                    Medicine medicine = MedicineApp.getIntakeTable().medicines.getOne(medSet, intake.itemId);

                    intakeDescription += context.getString(R.string.notification_reminder_intake_description_multiple_item,
                                                           medicine.getName(), format.format(intake.dose.getAmount()),
                                                           intake.dose.getForm());
                }
            }
            msgBody = context.getString(R.string.notification_reminder_intake_description_multiple,
                                        scheduledIntake.getDoses().size(), intakeDescription);
        }

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(msgBody);

        final Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_intake);

        Intent openIntent = new Intent(context, ReminderActivity.class);
        openIntent.putExtra("mode", 1);
        openIntent.putExtra("reminder_id", schedule.getId());
        openIntent.putExtra("serialized_reminder_id", reminderId);
        openIntent.putExtra("kit_id", schedule.getKitId());

        // Each packed code gets its own PendingIntent. With flag 0, an existing matching
        // PendingIntent keeps its old extras.
        final PendingIntent openPendingIntent = PendingIntent.getActivity(
            context, reminderId, openIntent, 0);

        Intent snoozeIntent = new Intent(context, ReminderBroadcastReceiver.class);
        // Changing the operation to SnoozeAlarm (3) gives a request code distinct from the alarm's
        // and the taken button's. Both buttons target the same receiver class, so without this
        // their PendingIntents would replace each other.
        ReminderId snoozeAlarmId = new ReminderId(
            id.kitId,
            id.id,
            id.ruleIndex,
            ReminderId.AlarmAction.SnoozeAlarm,
            id.snoozed,
            id.repeated);
        snoozeIntent.putExtra("notification_id", reminderId);
        snoozeIntent.putExtra("snoozed_before", id.snoozed);
        snoozeIntent.putExtra("request_code", 1);
        final PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(
            context, snoozeAlarmId.toRequestCode(),
            snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        ReminderId takenMedAlarmId = new ReminderId(
            id.kitId,
            id.id,
            id.ruleIndex,
            ReminderId.AlarmAction.TakeMedicine,
            id.snoozed,
            id.repeated);
        Intent takenMedBtnIntent = new Intent(context, ReminderBroadcastReceiver.class);
        takenMedBtnIntent.putExtra("notification_id", reminderId);
        takenMedBtnIntent.putExtra(
            "request_code",
            2);
        takenMedBtnIntent.putExtra("kit_id", schedule.getKitId());
        // The extra is an empty string when serialization fails.
        takenMedBtnIntent.putExtra("intakes", serializeIntakes(scheduledIntake.getDoses()));
        final PendingIntent takenPendingIntent = PendingIntent.getBroadcast(
            context,
            takenMedAlarmId.toRequestCode(),
            takenMedBtnIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder notificationBuilder = NotificationChannels
            .createNotificationBuilder(context, NotificationChannelType.Reminder);
        notificationBuilder.setContentTitle(context.getString(R.string.notification_reminder_intake_title));
        notificationBuilder.setContentText(msgBody);
        notificationBuilder.addAction(R.drawable.ic_alarm_black_24dp,
                              context.getString(R.string.notification_reminder_snooze),
                              snoozePendingIntent);
        notificationBuilder.addAction(R.drawable.ic_done_black_24dp,
                              context.getString(R.string.notification_reminder_taken),
                              takenPendingIntent);
        notificationBuilder.setContentIntent(openPendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setLargeIcon(iconBitmap);
        // The notification stays after a tap. It is removed by cancel calls, such as the one made
        // by the next repeat alarm.
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setStyle(bigStyle);

        // Because the notification is posted under the packed code, snoozed and repeated variants
        // of one rule show separately. A second firing of the same variant replaces the earlier
        // notification.
        DialogUtils.notifySafely(manager, reminderId,
                                 notificationBuilder.build());

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The repeat alarm fires interval minutes later and carries this notification's id.
        if (schedule.isPaused()) {
            scheduleRepeatAlarm(alarmManager, id, schedule, reminderId, context);
        }
        // Every early return above skips this step, so in those cases the reminder gets no next
        // alarm until it is rescheduled.
        scheduleNextAlarm(alarmManager, schedule, context);
    }

    @SuppressLint("NewApi")
    private static void setAlarm(AlarmManager alarmManager, long triggerAtMillis, PendingIntent operation) {
        // setExactAndAllowWhileIdle (API 23 and up) fires even in Doze. From API 19, set() became
        // inexact, so setExact is used there. Before API 19, set() was already exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        }
    }

    /**
     * org.json's put removes the key when the value is null, so a dose without an itemId has no
     * "medicineId". Any exception is reported and yields an empty string instead of an array.
     */
    private static String serializeIntakes(Collection<Schedule.ScheduledDose> intakes) {
        try {
            JSONArray result = new JSONArray();
            for (Schedule.ScheduledDose intake : intakes) {
                JSONObject itemObject = new JSONObject();
                itemObject.put("medicineId", intake.itemId);
                itemObject.put("dose", Dose.serializeOrNull(intake.dose));
                result.put(itemObject);
            }
            return result.toString();
        } catch (Exception ex) {
            BiReporter.sendErrorWithThrowable("reminders", "failed_to_serialize", ex);
        }
        return "";
    }

    private static void scheduleNextAlarm(AlarmManager alarmManager, Schedule reminder, Context context) {
        if (!reminder.isActive()) return;
        final Context appContext = context.getApplicationContext();

        // A negative index means no occurrence remains after now.
        Schedule.NextOccurrence nextOccurrence = reminder.nextOccurrence(new Date());
        if (nextOccurrence.getIndex() < 0) {
            return;
        }

        // Past the end date, the reminder is saved again with null in the end date argument and
        // false in the argument before isPaused(). No alarm is set.
        if (reminder.getEndDate() != null && reminder.getEndDate().before(nextOccurrence.getDate())) {
            // no need to show further Alarms
            Schedule disabledReminder = new Schedule(reminder.getId(), reminder.getKitId(),
                                                 reminder.getUnit(), reminder.getStartDate(),
                                                 null, reminder.getRules(),
                                                 false, reminder.isPaused(), reminder.getInterval(), reminder.getLabel());
            MedicineApp.getReminderTable().update(
                MedicineApp.getKitById(disabledReminder.getKitId()), disabledReminder);
            return;
        }

        Intent scheduleReminderIntent = new Intent(appContext, ReminderNotificationManager.class);


        // The first firing of an occurrence always uses Alarm with both flags cleared, one of the
        // variants cancelAlarms covers.
        ReminderId reminderId = new ReminderId(reminder.getKitId(), reminder.getId(),
                                               nextOccurrence.getIndex(),
                                               ReminderId.AlarmAction.Alarm,
                                               false, false);

        int reminderRequestCode = reminderId.toRequestCode();
        long plannedTime = nextOccurrence.getDate().getTime();
        scheduleReminderIntent.putExtra("reminderId", reminderRequestCode);
        scheduleReminderIntent.putExtra("extra_planned_time", plannedTime);
        // A given rule always produces the same request code, so setting the alarm again replaces
        // the earlier one instead of adding another. FLAG_UPDATE_CURRENT refreshes the
        // planned-time extra.
        setAlarm(alarmManager, plannedTime, PendingIntent.getBroadcast(
            appContext, reminderRequestCode, scheduleReminderIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void rescheduleAllReminders(Context context) {
        // The flag below is written only after this check passes and every reminder is scheduled.
        // Until then, rescheduleIfNotDone keeps trying.
        if (!MedicineApp.getBilling().isPurchased()) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (Medication kit : MedicineApp.getKitRepository().getAll()) {
            for(Schedule reminder : MedicineApp.getReminderTable().getAll(kit)) {
                scheduleNextAlarm(alarmManager, reminder, context);
            }
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getString(R.string.key_cache_notification_reminders_was_set), true);
        editor.apply();
    }

    public static void rescheduleIfNotDone(Context context) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref.getBoolean(context.getString(R.string.key_cache_notification_reminders_was_set), false)) {
            return;
        }

        rescheduleAllReminders(context);
    }

    private static void scheduleRepeatAlarm(AlarmManager alarmManager, ReminderId id,
                                            Schedule reminder, int alarmId, Context context) {
        final Context appContext = context.getApplicationContext();
        Intent scheduleReminderIntent = new Intent(appContext, ReminderNotificationManager.class);
        // Setting repeated gives a request code distinct from the first alarm's, so both can be
        // pending at once.
        final int repeatId = new ReminderId(
            id.kitId,
            id.id,
            id.ruleIndex,
            ReminderId.AlarmAction.Alarm,
            id.snoozed,
            true).toRequestCode();
        Date date = new Date();
        // 60000L forces long arithmetic, so a large interval cannot overflow int. An interval of
        // 15 gives now + 900000 ms.
        long plannedTime = date.getTime() + reminder.getInterval() * 60000L;
        scheduleReminderIntent.putExtra("reminderId", repeatId);
        scheduleReminderIntent.putExtra("extra_planned_time", plannedTime);
        // When the repeat fires, showReminder cancels the notification with this id.
        scheduleReminderIntent.putExtra("extra_previous_id", alarmId);
        setAlarm(alarmManager, plannedTime, PendingIntent.getBroadcast(
            appContext, repeatId, scheduleReminderIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Sets one alarm minutesToSnooze from now under a code with snoozed set and repeated cleared,
     * keeping the decoded operation. No extra_previous_id is sent, so showReminder cancels no
     * earlier notification for this alarm.
     */
    public static void snoozeReminder(int pendingReminderId, int minutesToSnooze, Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutesToSnooze);
        // A snooze of 10 minutes gives the current time + 600000 ms.
        long reminderTime = calendar.getTime().getTime();

        ReminderId id = ReminderId.decode(pendingReminderId);
        int snoozeId = new ReminderId(id.kitId, id.id, id.ruleIndex, id.operation,
                                      true, false).toRequestCode();

        Intent snoozeAlarm = new Intent(appContext, ReminderNotificationManager.class);
        snoozeAlarm.putExtra("reminderId", snoozeId);
        snoozeAlarm.putExtra("extra_planned_time", reminderTime);
        setAlarm(alarmManager, reminderTime, PendingIntent.getBroadcast(
            appContext, snoozeId, snoozeAlarm, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Sets only the alarm for the next occurrence, without the purchase check that showReminder
     * and rescheduleAllReminders make.
     */
    public static void scheduleReminder(Schedule reminder, Context context) {
        scheduleNextAlarm((AlarmManager) context.getSystemService(Context.ALARM_SERVICE),
                          reminder, context);
    }
}
