/*
 * Runs the app's periodic background work as a BroadcastReceiver woken by a daily inexact alarm,
 * and re-arms that alarm after boot or package replacement. Each run that passes an hourly
 * throttle does the following in order. It reports user statistics and posts notifications for
 * medicines nearing expiry or running low. It then starts asynchronous update checks for the
 * medicine and instruction databases, starts an auto backup when allowed, and syncs shared kits.
 * State lives in default SharedPreferences (the alarm-set flag, the last run time and every
 * feature toggle) and in MedicineApp's repositories. Each notification kind uses its own fixed id:
 * 1, 2, 3 or 5.
 */
package com.drabefen.medicinechest.notifications;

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
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import androidx.core.app.NotificationCompat;

import c.e.a.sync.SyncClient;
import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import sync.error.InvalidSubscriptionException;
import sync.error.SyncRootNotFoundException;
import drabefen.core.log.OperationLog;
import drabefen.core.util.Callback;
import drabefen.core.util.Triplet;

import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.analytics.DialogUtils;
import app.analytics.EventLogger;
import lib.medicine.app.utils.NetworkUtils;
import app.analytics.NotificationChannels;
import app.core.MedicineApp;
import app.kit.sync.KitSyncer;
import app.medication.KitItemId;
import app.medication.LocalDatabase;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.MedicineDatabase;
import app.medication.SharedDatabase;

import com.drabefen.medicinechest.R;
import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.preferences.MedicineDatabaseActivity;
import com.drabefen.medicinechest.activities.preferences.MedicineInstructionPreferencesActivity;
import com.drabefen.medicinechest.broadcast_receivers.MedicineNotificationBroadcastReceiver;
import com.drabefen.medicinechest.clients.MedicineDatabaseClient;
import com.drabefen.medicinechest.clients.MedicineInstructionsClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * This receiver is the target of the alarm set in scheduleAlarm and also handles boot and
 * package-replaced broadcasts. It holds no fields, so every run reads its state from
 * SharedPreferences and MedicineApp.
 */
public class MedicineNotificationManager extends BroadcastReceiver {

    /**
     * Returns true when auto backup is switched off (default off) or a backup was started, and
     * false when the backup was deferred. It defers when offline, or when the Wi-Fi-only option is
     * on and the device is not on Wi-Fi. In that case it registers a WifiStateReceiver whose
     * callback calls this method again, so the same checks repeat on a network change instead of
     * waiting for the next daily run.
     */
    private static boolean autoBackupIfAllowed(Context context, String result) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean(context.getString(R.string.key_preferences_backup_google_drive_auto_backup_enabled), false))
            return true;
        if (!NetworkUtils.isOnline(context)) {
            WifiStateReceiver.register(context, r -> MedicineNotificationManager.autoBackupIfAllowed(context, r));
            return false;
        }
        if (prefs.getBoolean(context.getString(R.string.key_preferences_backup_google_drive_auto_backup_over_wifi), false) &&
                !NetworkUtils.isOnWifi(context)) {
            WifiStateReceiver.register(context, r -> MedicineNotificationManager.autoBackupIfAllowed(context, r));
            return false;
        }

        // Reached only when both network conditions pass; the event is logged before the backup
        // starts.
        AutoBackup autoBackupManager = new AutoBackup(context);
        EventLogger.logEvent("backup", "auto_backup");
        autoBackupManager.startBackup();
        return true;
    }

    /**
     * Posts one notification, id 3, listing medicines that are running low, and returns at once
     * when the ended-medicines preference (default on) is off. Thresholds come from the settings.
     * Every kit's medicines are gathered into one list first, so a single notification covers all
     * kits.
     */
    private void notifyEndedMedicines(Context context, NotificationManager mNotificationManager) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean(context.getString(R.string.key_preferences_notifications_ended_medicines_enabled), true))
            return;
        int intakesBefore = MedicineApp.getSettings().getEndedIntakesBefore();
        int percentLeft = MedicineApp.getSettings().getEndedPercentLeft();

        ArrayList<Medicine> medicines = new ArrayList<>();
        for (Medication kit : MedicineApp.getKitRepository().getAll()) {
            for (Medicine medicine : MedicineApp.getIntakeTable().medicines.getAll(kit))
                medicines.add(medicine);
        }

        ArrayList<Medicine> endedMedicines = new ArrayList<>();
        ArrayList<String> medicineIds = new ArrayList<>();
        for (int i = 0; i < medicines.size(); i++) {
            Medicine medicine = medicines.get(i);
            // Only medicines with amount notifications enabled are tested. The else-if chain adds
            // a medicine at most once: first when fewer dosages remain than intakesBefore, else
            // when the usage percent is below percentLeft, else when depleted. Example: with
            // intakesBefore 3 and percentLeft 20, dosagesLeft 2 qualifies by the first test.
            // dosagesLeft null with percent 10 qualifies by the second. dosagesLeft 5 with percent
            // 40 qualifies only if isDepleted holds.
            if (medicine.isAmountNotification()) {
                Integer dosagesLeft = AppUtils.calculateDosagesLeft(medicine);
                Double percent = AppUtils.usagePercent(medicine);
                // Each id pairs the medicine id with its kit id and sits at the same
                // index as its medicine in endedMedicines.
                KitItemId intakeId = new KitItemId(medicine.getId(), medicine.getKitId());
                // The null checks short-circuit, so a helper returning null just skips its test
                // and no null is unboxed for the comparison.
                if (dosagesLeft != null && dosagesLeft < intakesBefore) {
                    endedMedicines.add(medicine);
                    medicineIds.add(intakeId.toJson());
                } else if (percent != null && percent < percentLeft) {
                    endedMedicines.add(medicine);
                    medicineIds.add(intakeId.toJson());
                } else if (AppUtils.isDepleted(medicine)) {
                    endedMedicines.add(medicine);
                    medicineIds.add(intakeId.toJson());
                }
            }
        }

        // When nothing matched, no notification is built and this run leaves any earlier one
        // alone.
        if (endedMedicines.size() > 0) {
            // Create a notification
            // Creates an explicit intent for an Activity in your app.
            Intent resultIntent = new Intent(context, MainActivity.class);
            // Tapping opens MainActivity across all kits sorted by medicine amount. The extra is
            // the enum ordinal, so reordering SortOrder changes what it selects.
            resultIntent.putExtra("sort_order", MainActivity.SortOrder.MedicineAmount.ordinal());
            resultIntent.putExtra("all_kits", true);
            // Request code 3 with FLAG_ONE_SHOT: the content intent can be sent once and is then
            // cancelled.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(context, 3, resultIntent, PendingIntent.FLAG_ONE_SHOT);

            CharSequence message = buildMedicineNames(context.getString(R.string.notification_medicines_ended_description), endedMedicines, context);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);

            Bitmap notificationBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_medicine);

            // create dismiss pending event for notification
            Intent dismissIntent = new Intent(context, MedicineNotificationBroadcastReceiver.class);
            dismissIntent.putExtra("notification_id", 3);
            dismissIntent.putExtra("medicine_ids", medicineIds);
            dismissIntent.putExtra("request_code", 0);
            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the
            // dismiss action carries this run's medicine list rather than an earlier one.
            PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(
                    context,
                    3,
                    dismissIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = NotificationChannels.createNotificationBuilder(context, NotificationChannelType.Medicines);
            builder.setContentTitle(context.getString(R.string.notification_medicines_ended_title));
            builder.setContentText(message);
            builder.setContentIntent(resultPendingIntent);
            builder.addAction(R.drawable.ic_clear_black_24dp, context.getString(R.string.notification_medicines_dismiss), dismissPendingIntent);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setLargeIcon(notificationBmp);
            builder.setAutoCancel(true);
            // The badge count equals the number of listed medicines.
            builder.setNumber(endedMedicines.size());
            builder.setStyle(bigTextStyle);
            // Posted under id 3, the same value the dismiss intent carries as notification_id.
            DialogUtils.notifySafely(mNotificationManager, 3, builder.build());
        }
    }

    /**
     * Posts one notification, id 1, for medicines across all kits that expire within a warning
     * window. Returns at once when the expired-medicines preference (default on) is off.
     */
    private void notifyExpiredMedicines(Context context, NotificationManager mNotificationManager) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean(context.getString(R.string.key_preferences_notifications_expired_medicines_enabled), true))
            return;
        int daysBefore = MedicineApp.getSettings().getExpiredWarningDays();

        ArrayList<Medicine> medicines = new ArrayList<>();
        for (Medication kit : MedicineApp.getKitRepository().getAll()) {
            for (Medicine medicine : MedicineApp.getIntakeTable().medicines.getAll(kit))
                medicines.add(medicine);
        }

        ArrayList<Medicine> expiredMedicines = new ArrayList<>();
        ArrayList<String> medicineIds = new ArrayList<>();
        Date now = new Date();
        int numMedicines = 0;
        for (int i = 0; i < medicines.size(); i++) {
            Medicine medicine = medicines.get(i);
            // Only notifiable medicines are tested. The window is the medicine's getRemainingCount
            // when set, and the global warning days otherwise.
            if (medicine.isNotifiable()) {
                int daysBeforeExpiry = medicine.getRemainingCount() != null ? medicine.getRemainingCount() : daysBefore;

                // Because && binds tighter than ||, a medicine qualifies in either of two cases.
                // One is an expiry date closer than the window. The other is having both a shelf
                // life and an opened date, where the shelf life minus the days counted from the
                // opened date falls below the window. Example: a shelf life of 30 with daysBetween
                // giving 25 leaves 5, under a window of 7. A missing date makes its side false.
                if (medicine.getExpiryDate() != null && AppUtils.daysBetween(medicine.getExpiryDate(), now) < daysBeforeExpiry ||
                        medicine.getShelfLifeDays() != null && medicine.getOpenedDate() != null &&
                                medicine.getShelfLifeDays() - AppUtils.daysBetween(now, medicine.getOpenedDate()) < daysBeforeExpiry) {
                    // numMedicines always equals expiredMedicines.size() and becomes the badge
                    // count below.
                    numMedicines++;
                    medicineIds.add(new KitItemId(medicine.getId(), medicine.getKitId()).toJson());
                    expiredMedicines.add(medicine);
                }
            }
        }
        if (numMedicines > 0) {
            // Create a notification
            // Creates an explicit intent for an Activity in your app.
            Intent resultIntent = new Intent(context, MainActivity.class);
            // Tapping opens MainActivity across all kits sorted by expiration date.
            resultIntent.putExtra("sort_order", MainActivity.SortOrder.ExpirationDate.ordinal());
            resultIntent.putExtra("all_kits", true);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(context, 1, resultIntent, PendingIntent.FLAG_ONE_SHOT);

            CharSequence message = buildMedicineNames(context.getString(R.string.notification_medicines_expired_description), expiredMedicines, context);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);

            Bitmap notificationBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_medicine);

            // create dismiss pending event for notification
            Intent dismissIntent = new Intent(context, MedicineNotificationBroadcastReceiver.class);
            dismissIntent.putExtra("notification_id", 1);
            dismissIntent.putExtra("medicine_ids", medicineIds);
            dismissIntent.putExtra("request_code", 1);
            PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(
                    context,
                    1,
                    dismissIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = NotificationChannels.createNotificationBuilder(context, NotificationChannelType.Medicines);
            builder.setContentTitle(context.getString(R.string.notification_medicines_expired_title));
            builder.setContentText(message);
            builder.setContentIntent(resultPendingIntent);
            builder.addAction(R.drawable.ic_clear_black_24dp, context.getString(R.string.notification_medicines_dismiss), dismissPendingIntent);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setLargeIcon(notificationBmp);
            builder.setAutoCancel(true);
            builder.setNumber(numMedicines);
            builder.setStyle(bigTextStyle);
            DialogUtils.notifySafely(mNotificationManager, 1, builder.build());
        }
    }

    /**
     * Builds "description: name1, name2" with no trailing separator; the first flag puts ", "
     * before every name but the first. Prescription-only names get a foreground colour span over
     * their full length. Example: description "Expired" with medicines A (prescription) and B
     * gives "Expired: A, B", with only A coloured. An empty list yields just the description and
     * ": ". The builder is returned as-is, so its spans reach the notification text.
     */
    private CharSequence buildMedicineNames(String description, ArrayList<Medicine> medicines, Context context) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(description);
        builder.append(": ");

        boolean first = true;
        for (Medicine medicine : medicines) {
            if (!first)
                builder.append(", ");
            first = false;
            if (medicine.isPrescriptionRequired()) {
                SpannableString str = new SpannableString(medicine.getName());
                str.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorMedicineWithPrescription)), 0, str.length(), 0);
                builder.append(str);
            }
            else
                builder.append(medicine.getName());
        }
        return builder;
    }

    /**
     * Checks the selected instruction database for a newer version and notifies with id 5. Returns
     * early when offline, when its check-for-updates preference (default on) is off, or when the
     * shared database is not local.
     */
    private void notifyInstructionUpdate(final Context context, final NotificationManager mNotificationManager) {
        if (!NetworkUtils.isOnline(context))
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean(context.getString(R.string.key_preferences_medicine_instructions_check_for_updates), true))
            return;
        final SharedDatabase sharedDatabase = SharedDatabase.fromPreferences(context);
        if (!sharedDatabase.isLocal())
            return;
        MedicineInstructionsClient medicineInstructionsClient = new MedicineInstructionsClient(context);
        // The Throwable is not examined. Whether a notification appears depends only on
        // isOutdated for this database id and the "v1" key.
        medicineInstructionsClient.updateVersion((LocalDatabase) sharedDatabase, new Callback<Throwable>() {
            @Override
            public void onResult(Throwable result) {
                if (!MedicineApp.getInstructionVersions().isOutdated(sharedDatabase.getId(), "v1"))
                    return;

                // Everything from here runs inside the callback. The notification appears only
                // after updateVersion reports back, long after this method has returned.
                Intent resultIntent = new Intent(context, MedicineInstructionPreferencesActivity.class);

                // The medicine database notification also uses request code 0. The two intents
                // target different activities, so their PendingIntents stay separate.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

                CharSequence message = context.getString(R.string.notification_medicines_instruction_database_update_description, sharedDatabase.getTitle(context));

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(message);

                Bitmap notificationBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_medicines_book);
                NotificationCompat.Builder builder = NotificationChannels.createNotificationBuilder(context, NotificationChannelType.DatabaseUpdate);
                builder.setContentTitle(context.getString(R.string.shared_medicines_database_update_title));
                builder.setContentText(message);
                builder.setStyle(bigTextStyle);
                builder.setContentIntent(resultPendingIntent);
                builder.setSmallIcon(R.drawable.ic_notification);
                builder.setLargeIcon(notificationBmp);
                builder.setAutoCancel(true);
                DialogUtils.notifySafely(mNotificationManager, 5, builder.build());
            }
        });
    }

    /**
     * Follows the same pattern for the medicine database: it notifies with id 2 and opens
     * MedicineDatabaseActivity. Returns early when offline, when its check-for-updates preference
     * (default on) is off, or when the current database has no source name.
     */
    private void notifyMedicineDatabaseUpdate(final Context context, final NotificationManager mNotificationManager) {
        if (!NetworkUtils.isOnline(context))
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean(context.getString(R.string.key_preferences_medicine_database_check_for_updates), true))
            return;
        MedicineDatabaseClient medicineDatabaseClient = new MedicineDatabaseClient(context);
        MedicineDatabase medicineDatabase = MedicineDatabase.loadCurrent(context);
        if (medicineDatabase.getSourceName() == null)
            return;

        medicineDatabaseClient.updateVersion(medicineDatabase, new Callback<Throwable>() {
            @Override
            public void onResult(Throwable result) {
                // The current database is loaded again inside the callback. The id checked and the
                // name shown are those at the time the check finishes, not the instance read
                // before updateVersion.
                final MedicineDatabase medicineDatabase = MedicineDatabase.loadCurrent(context);
                // Gated by isOutdated with the "v2" key and the medicine table, separate from
                // the instruction check's "v1" and prescription table.
                if (!MedicineApp.getMedicineTable().isOutdated(medicineDatabase.getId(), "v2"))
                    return;

                Intent resultIntent = new Intent(context, MedicineDatabaseActivity.class);

                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

                CharSequence message = context.getString(R.string.notification_medicines_medicine_database_update_description, MedicineDatabase.getDisplayName(context, medicineDatabase));

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(message);

                Bitmap notificationBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_medicines_book);
                NotificationCompat.Builder builder = NotificationChannels.createNotificationBuilder(context, NotificationChannelType.DatabaseUpdate);
                builder.setContentTitle(context.getString(R.string.shared_medicines_database_update_title));
                builder.setContentText(message);
                builder.setStyle(bigTextStyle);
                builder.setContentIntent(resultPendingIntent);
                builder.setSmallIcon(R.drawable.ic_notification);
                builder.setLargeIcon(notificationBmp);
                builder.setAutoCancel(true);
                DialogUtils.notifySafely(mNotificationManager, 2, builder.build());
            }
        });
    }

    /**
     * Gathers settings, content counts, purchase flags and device details into one map and passes
     * it to BiReporter.sendUserState. It runs on every non-throttled run, before any notification.
     * Its preference defaults match the ones the notification and update checks use, so it reports
     * the values those checks act on.
     */
    private void sendStatistics(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        HashMap<String, Object> userState = new HashMap<>();
        // database and checking for updates for both databases
        userState.put("database", MedicineDatabase.loadCurrent(context).getId());
        userState.put("database_check_for_updates",
                prefs.getBoolean(context.getString(R.string.key_preferences_medicine_database_check_for_updates), true));
        userState.put("instruction_database", SharedDatabase.fromPreferences(context).getId());
        userState.put("instruction_database_check_for_updates",
                prefs.getBoolean(context.getString(R.string.key_preferences_medicine_instructions_check_for_updates), true));
        // notifications
        userState.put("notification_expired_medicines_enabled",
                prefs.getBoolean(context.getString(R.string.key_preferences_notifications_expired_medicines_enabled), true));
        userState.put("notification_expired_medicines_days_before", MedicineApp.getSettings().getExpiredWarningDays());
        userState.put("notification_ended_medicines_enabled",
                prefs.getBoolean(context.getString(R.string.key_preferences_notifications_ended_medicines_enabled), true));
        userState.put("notification_ended_medicines_intakes_before", MedicineApp.getSettings().getEndedIntakesBefore());
        userState.put("notification_ended_medicines_percent_left", MedicineApp.getSettings().getEndedPercentLeft());

        int medicines = 0;
        int purchases = 0;
        int prescriptions = 0;
        int reminders = 0;
        Medication[] kits = MedicineApp.getKitRepository().getAll();
        // Four tables are counted per kit and summed over all kits; with no kits every count stays
        // 0.
        for (Medication kit : kits) {
            medicines += MedicineApp.getIntakeTable().medicines.getAll(kit).length;
            purchases += MedicineApp.getIntakeTable().shoppingList.getAll(kit).length;
            prescriptions += MedicineApp.getNoteTable().getAll(kit).length;
            reminders += MedicineApp.getReminderTable().getAll(kit).length;
        }
        userState.put("kits_count", kits.length);

        userState.put("medicines_count", medicines);
        userState.put("shopping_list_size", purchases);
        userState.put("prescription_list_size", prescriptions);
        userState.put("reminder_list_size", reminders);

        // A kit counts as shared when hasForm is true, the same test syncKits uses to choose kits
        // to sync.
        int sharedKits = 0;
        for (Medication kit : kits) {
            if (kit.hasForm())
                sharedKits++;
        }
        userState.put("shared_kits_count", sharedKits);

        // Falls back to the CreationDate ordinal when no sort order has been saved.
        userState.put("sort_order", prefs.getInt(context.getString(R.string.key_preferences_sort_medicines_by), MainActivity.SortOrder.CreationDate.ordinal()));

        userState.put("purchases_pro_version", MedicineApp.getBilling().isProVersion());
        userState.put("purchases_ads_free", MedicineApp.getBilling().isAdsFree());
        userState.put("purchases_reminders", MedicineApp.getBilling().hasReminders());
        userState.put("purchases_barcode_scanner", MedicineApp.getBilling().hasBarcodeScanner());
        userState.put("purchases_export_csv", MedicineApp.getBilling().hasExportCsv());
        userState.put("purchases_sync", MedicineApp.getBilling().hasSync());

        // device information
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            userState.put("device_os_base", Build.VERSION.BASE_OS);
        }
        userState.put("device_os_release", Build.VERSION.RELEASE);
        userState.put("device_brand", Build.BRAND);
        userState.put("device_device", Build.DEVICE);
        userState.put("device_model", Build.MODEL);
        userState.put("device_fingerprint", Build.FINGERPRINT);
        userState.put("device_product", Build.PRODUCT);
        userState.put("device_language", Locale.getDefault().getLanguage());
        userState.put("market_available", AppUtils.isMarketAvailable(context));

        BiReporter.sendUserState(userState);
    }

    /**
     * Arms a repeating alarm that broadcasts back to this receiver about once a day, then records
     * that it was set so scheduleIfNeeded can skip it. Calling it again with an equal
     * PendingIntent replaces the existing alarm rather than adding a second one.
     */
    public static void scheduleAlarm(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // schedule alarm to get notified of expired medicines
        Intent notifyIntent = new Intent(context, MedicineNotificationManager.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, notifyIntent, 0);

        // repeat inexactly once a day
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With ELAPSED_REALTIME, a trigger time of 0 is already past, so the first run is due at
        // once. This type does not wake the device, so delivery waits until it is awake, and the
        // inexact interval lets the system batch it.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, AlarmManager.INTERVAL_DAY, alarmIntent);

        // store that notification is set
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.key_cache_notification_expired_medicines_was_set), true);
        editor.apply();
    }

    /**
     * Schedules only when the stored flag is missing or false. Boot and package-replaced
     * broadcasts call scheduleAlarm directly and bypass this check.
     */
    public static void scheduleIfNeeded(Context context) {
        // skip if the alarm was already set
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(context.getString(R.string.key_cache_notification_expired_medicines_was_set), false))
            return;
        scheduleAlarm(context);
    }

    /*
     * Records the current run time and returns true if the previous run was less than an hour ago.
     */
    private static boolean isRunRecently(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lastRunKey = context.getString(R.string.key_last_notification_manager_run);
        long last = prefs.getLong(lastRunKey, -1);
        Date now = new Date();
        // The new time is stored before the comparison, so skipped runs also move the mark
        // forward. Example: after a run at 10:00, one at 10:40 is skipped (40 minutes is under an
        // hour) and stores 10:40. A run at 11:20 is then skipped as well. With nothing stored the
        // default -1 applies, so the first run is never skipped.
        prefs.edit().putLong(lastRunKey, now.getTime()).apply();
        if (last < 0)
            return false;
        return now.getTime() - last < AlarmManager.INTERVAL_HOUR;
    }

    /**
     * Syncs every shared kit when online, when sync is enabled (default on), and when the device
     * is on Wi-Fi if Wi-Fi-only is on (default on). Each kit form gets one OperationLog in logs,
     * and the logs are reported when the sync chain ends.
     */
    private void syncKits(final Context context, NotificationManager mNotificationManager) {
        if (!NetworkUtils.isOnline(context))
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean(context.getString(R.string.id_preference_sync_enabled), true))
            return;
        if (prefs.getBoolean(context.getString(R.string.id_preference_sync_over_wifi), true) && !NetworkUtils.isOnWifi(context))
            return;
        EventLogger.logEvent("sync", "auto_sync");
        final String user = DialogUtils.getSyncUserAccount(context);
        SyncClient client = MedicineApp.getSyncManager(user);
        final HashMap<String, OperationLog> logs = new HashMap<>();
        // While the sync client reports conflicts, no kit is synced. Only the first shared kit
        // with conflict keys is opened, with a fresh log, and the method returns.
        if (client.hasConflicts()) {
            // open the first shared kit that has conflicts
            Medication[] kits = MedicineApp.getKitRepository().getAll();
            for (Medication kit : kits) {
                if (kit.hasForm() && client.getConflictKeys(kit.getForm()).size() > 0) {
                    OperationLog log = new OperationLog(kit.getForm());
                    logs.put(kit.getForm(), log);
                    KitSyncer.openKit(kit, null, context, log);
                    break;
                }
            }
            // skip sync while there are conflicts
            return;
        }

        // This callback has an empty body and is passed to every syncAndPush call.
        final Callback<Triplet> callback = new Callback<Triplet>() {
            @Override
            public void onResult(Triplet result) {
            }
        };

        // sync each shared kit and watch for results
        ArrayList<Observable<KitSyncer.SyncResult>> operations = new ArrayList<>();
        // A log already in the map for a form is reused, so each form has exactly one log.
        for (Medication kit : MedicineApp.getKitRepository().getAll()) {
            if (kit.hasForm()) {
                OperationLog log = logs.get(kit.getForm());
                if (log == null) {
                    log = new OperationLog(kit.getForm());
                    logs.put(kit.getForm(), log);
                }
                operations.add(KitSyncer.syncAndPush(kit, user, log, callback, context));
            }
        }

        // Observable.concat subscribes to each kit's sync only after the previous one completes,
        // so kits sync one at a time in repository order. An error ends the whole chain: later
        // kits are not synced and the completion handler does not run. With no shared kits the
        // chain completes at once with an empty log map.
        Observable.concat(operations).subscribe(new Action1<KitSyncer.SyncResult>() {
                @Override
                public void call(KitSyncer.SyncResult result) {
                    // A kit is opened with the log kept for its form only when its result reports
                    // conflicts.
                    if (result.hasConflicts) {
                        KitSyncer.openKit(result.kit, null, context, logs.get(result.kit.getForm()));
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable error) {
                    // SyncRootNotFoundException and InvalidSubscriptionException are not sent to
                    // BiReporter, but every error still shows the sync error notification.
                    if (!(error instanceof SyncRootNotFoundException) && !(error instanceof InvalidSubscriptionException)) {
                        BiReporter.sendErrorWithThrowable("sync", "service_sync_kits", error);
                        for (OperationLog log : logs.values()) {
                            if (log.isFailed()) {
                                BiReporter.sendBatchLogs("sync", "service_sync_kits", log);
                            }
                        }
                    }
                    DialogUtils.showSyncErrorNotification(context, error);
                }
            }, new Action0() {
                @Override
                public void call() {
                    // Every log is sent on completion; each failed log is preceded by an extra
                    // error event.
                    for (OperationLog log : logs.values()) {
                        if (log.isFailed()) {
                            BiReporter.sendError("sync", "service_sync_kits", "found error in batch logs");
                            BiReporter.sendBatchLogs("sync", "service_sync_kits", log);
                        } else
                            BiReporter.sendBatchLogs("sync", "service_sync_kits", log);
                    }
                }
            });
    }

    /**
     * Runs for every broadcast this receiver gets. MedicineApp is initialized first because each
     * later step reads its settings and repositories. Boot, quick-boot and package-replaced
     * broadcasts only re-arm the alarm, since AlarmManager alarms are cleared on reboot. Any other
     * broadcast, such as the alarm itself, runs the daily work unless a run happened within the
     * last hour.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        MedicineApp.initializeFromContext(context);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
                "android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction()) ||
                Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // schedule timer again
            scheduleAlarm(context);
            return;
        }
        if (isRunRecently(context))
            return;
        // Statistics and both medicine notifications complete synchronously in this call. The two
        // database checks post later from their callbacks, and backup and sync are started last.
        sendStatistics(context);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // try to warn by medicine expiration date
        notifyExpiredMedicines(context, mNotificationManager);
        // try to warn by low amount of medicine
        notifyEndedMedicines(context, mNotificationManager);

        // check for medicine database update
        notifyMedicineDatabaseUpdate(context, mNotificationManager);
        // check for instruction database update
        notifyInstructionUpdate(context, mNotificationManager);
        // trying to start auto backup
        autoBackupIfAllowed(context, "manager");
        // trying to sync kits
        syncKits(context, mNotificationManager);
    }
}
