/*
 * Handles the action buttons of a medicine reminder. Request code 1 snoozes for 15 minutes, either
 * directly or, when the reminder was snoozed before, by opening StandaloneActivity to handle it.
 * Request code 2 parses the scheduled doses carried as JSON, logs each consumable one against the
 * kit and reports medicines that could not be taken. The repeating alarm for the decoded reminder
 * id is cancelled first, and the notification is cancelled after the switch for any request code.
 */
package com.drabefen.medicinechest.broadcast_receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.core.MedicineApp;
import app.medication.Dose;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.Schedule;

import com.drabefen.medicinechest.R;
import com.drabefen.medicinechest.activities.StandaloneActivity;
import com.drabefen.medicinechest.notifications.ReminderNotificationManager;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderBroadcastReceiver extends BroadcastReceiver {

    /**
     * Expects a JSON array of objects holding an integer medicineId and a dose string read by
     * Dose.fromJson. A missing or null medicineId skips the object, while a missing dose or a
     * non-numeric medicineId throws JSONException, which onReceive catches. For example, an array
     * of two objects whose second has medicineId null yields a one-element list.
     */
    private ArrayList<Schedule.ScheduledDose> parseIntakes(String intakes) throws JSONException
    {
        ArrayList<Schedule.ScheduledDose> doses = new ArrayList<>();

        JSONArray array = new JSONArray(intakes);
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject object = array.getJSONObject(i);
            if (object.isNull("medicineId")) continue;

            doses.add(new Schedule.ScheduledDose(object.getInt("medicineId"),
                    Dose.fromJson(object.getString("dose"))));
        }

        return doses;
    }

    /**
     * Public and static, so it needs no receiver instance; the toast shows the minutes passed in.
     */
    public static void snoozeReminder(int notificationId, int minutes, Context context)
    {
        ReminderNotificationManager.snoozeReminder(notificationId, minutes, context);

        Toast.makeText(context,
                context.getString(R.string.notification_reminder_snoozed_message, minutes),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The dose is logged only when the balance stays positive. Otherwise the name is recorded as
     * ended when volume is exactly 0, or as blocked when volume is unknown or nonzero. A valid id
     * with a zero or negative amount does nothing, and a negative id is reported as an error. A
     * medicine deleted since the reminder was shown is skipped.
     */
    private void consumeIntake(Medication kit, int medicineId, Dose dose, HashSet<String> blockedMedicines, HashSet<String> endedMedicines)
    {
        if (medicineId >= 0 && dose.getAmount() > 0)
        {
            Medicine medicine = MedicineApp.getIntakeTable().medicines.getOne(kit, medicineId);
            if (medicine == null)
                return;
            if (AppUtils.isBalancePositive(medicine, dose.getAmount()))
                AppUtils.logDose(kit, medicine, dose);
            else
            {
                // getVolume() is a boxed value: the null test comes first so the != 0 comparison
                // never unboxes null.
                if (medicine.getVolume() == null || medicine.getVolume() != 0)
                    blockedMedicines.add(medicine.getName());
                else endedMedicines.add(medicine.getName());
            }
        }
        else if (medicineId < 0)
            BiReporter.sendError("invalid_state", "reminder",
                String.format("Incorrect values. Medicine id %s, dose %s", medicineId, dose.getAmount()));
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        MedicineApp.initializeFromContext(context);

        int requestCode = intent.getIntExtra("request_code", -1);
        // The notification id doubles as an encoded reminder id, which ReminderId.decode turns
        // back into the alarm to cancel.
        int notificationId = intent.getIntExtra("notification_id", -1);

        // Cancel any previous alarm
        ReminderNotificationManager.cancelRepeatingAlarm(ReminderNotificationManager.ReminderId.decode(notificationId), context);

        switch (requestCode)
        {
            case 1:
                // After an earlier snooze, the panel is closed and StandaloneActivity is started
                // with the notification id and a 15-minute snooze time, instead of snoozing again
                // here. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver
                // context.
                if (intent.getBooleanExtra("snoozed_before", false))
                {
                    // close notification panel
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

                    Intent activityIntent = new Intent(context, StandaloneActivity.class);
                    activityIntent.putExtra("notification_id", notificationId);
                    activityIntent.putExtra("snooze_time", 15);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(activityIntent);
                } else snoozeReminder(notificationId, 15, context);
                break;
            case 2:
                // A missing kit_id becomes -1, and the lookup result is passed on as is.
                Medication kit = MedicineApp.getKitById(intent.getIntExtra("kit_id", -1));
                // Sets keep each name once, even when several doses point at the same medicine.
                HashSet<String> blockedMedicines = new HashSet<>();
                HashSet<String> endedMedicines = new HashSet<>();
                try
                {
                    // parse doses and inject them into the table.
                    for (Schedule.ScheduledDose intake :
                            parseIntakes(intent.getStringExtra("intakes")))
                    {
                        if (intake.itemId == null)
                            continue;
                        consumeIntake(kit, intake.itemId, intake.dose, blockedMedicines, endedMedicines);
                    }

                    // Shown when nothing was blocked or ended, which also covers an empty intake
                    // list.
                    if (blockedMedicines.size() == 0 && endedMedicines.size() == 0)
                        Toast.makeText(context, R.string.notification_reminder_all_medicines_consumed, Toast.LENGTH_LONG).show();
                    else
                    {
                        // Both toasts may appear one after the other when there are blocked and
                        // ended medicines at the same time.
                        if (blockedMedicines.size() > 0)
                            Toast.makeText(context,
                                    context.getString(R.string.notification_reminder_cannot_consume
                                            , TextUtils.join(", ", blockedMedicines)),
                                    Toast.LENGTH_LONG).show();
                        if (endedMedicines.size() > 0)
                            Toast.makeText(context, context.getString(R.string.notification_reminder_cannot_consume_ended
                                    , TextUtils.join(", ", endedMedicines)),
                                    Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e)
                {
                    // Any failure, from parsing or from logging a dose, lands here; doses logged
                    // before it stay logged.
                    BiReporter.sendErrorWithThrowable("reminders", "failed_to_consume", e);
                    Toast.makeText(context, R.string.shared_operation_failed,
                            Toast.LENGTH_LONG).show();
                }
                break;
        }

        // Cancel notification.
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }
}
