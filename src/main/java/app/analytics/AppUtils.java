/*
 * Static helpers for a medicine-tracking app, grouped around stock arithmetic, screen and dialog
 * handling, preference counters and file access. The stock code treats a medicine as loose volume
 * plus unopened packages of weight each, so several methods compute volume + packageCount *
 * weight. logDose drives a dose through applyDose and then records the taken amount in the dosage
 * table and in the medicine's measurements. describeBalance tries estimateDaysLeft first, then
 * calculateDosagesLeft, then raw package and volume values. The shared mutable state is the atomic
 * sequence behind nextId and the default SharedPreferences keys for sync and backup bookkeeping.
 */
package app.analytics;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import app.core.MedicineApp;
import app.medicine.dao.MedicineDao;
import app.medication.Dose;
import app.medication.Measurements;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.MedicineBuilder;
import app.medication.Schedule;

import com.drabefen.medicinechest.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import drabefen.core.util.Callback;
import drabefen.core.util.Pair;
import drabefen.core.util.Triplet;

import lombok.SneakyThrows;

public class AppUtils {
    /**
     * Next id to hand out from nextId; it starts at 1 and stays within 1..0xFFFFFF.
     */
    private static final AtomicInteger sequence = new AtomicInteger(1);

    /**
     * Any unopened package counts as 100 percent. Otherwise the result is the loose volume as a
     * share of one package, e.g. volume 5 and weight 20 give 25.0. It returns null when the volume
     * is null or the weight is null or zero, which also keeps the division from running with a
     * zero divisor.
     */
    public static Double usagePercent(Medicine medicine) {
        if (medicine.getPackageCount() != null && medicine.getPackageCount() > 0) {
            return 100D;
        } else if (medicine.getVolume() == null) {
            return null;
        } else if (medicine.getWeight() == null || medicine.getWeight() == 0) {
            return null;
        } else {
            return (medicine.getVolume() * 100) / medicine.getWeight();
        }
    }

    /**
     * With forAllKits the medicines of every kit from the repository are concatenated in
     * repository order; otherwise only the current kit's medicines come back, straight from the
     * dao.
     */
    public static Medicine[] fetchMedicines(boolean forAllKits, MedicineDao.Dao medicineDao) {
        if (forAllKits) {
            Medication[] kits = MedicineApp.getKitRepository().getAll();
            ArrayList<Medicine> medicines = new ArrayList<>();
            for (Medication kit : kits) {
                for (Medicine medicine : medicineDao.getAll(kit)) {
                    medicines.add(medicine);
                }
            }
            return medicines.toArray(new Medicine[medicines.size()]);
        } else {
            return medicineDao.getAll(MedicineApp.getCurrentKit());
        }
    }

    /**
     * The dp argument goes to getDimension, so it must be a dimension resource id rather than a
     * raw number. The value that comes back is then scaled with the display metrics as a dip unit,
     * and the float is truncated to int.
     */
    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(dp), r.getDisplayMetrics());
    }

    /**
     * Finds the device's natural orientation and maps the current rotation to a fixed orientation
     * constant. A portrait-shaped screen at rotation 0 or 180, or a landscape-shaped one at 90 or
     * 270, means a portrait-natural device. Any other combination is treated as landscape-natural,
     * and the mapping shifts by a quarter turn. Example: a screen with width greater than height
     * at ROTATION_0 takes the else branch and gives LANDSCAPE.
     */
    private static int getPreferredOrientation(Activity activity){
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;

        if( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                height > width ) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        width > height )) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Log.e("acmeapps.medicine_chest", "Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        else {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e("acmeapps.medicine_chest", "Unknown screen orientation. Defaulting to " +
                            "landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    /**
     * Reads the default display's metrics through the window service, so it also works with a
     * non-Activity context.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics;
    }

    /**
     * Sums the loose volume and packageCount * weight, skipping any null part. Example: volume 3,
     * 2 packages of 10 gives 23.0. When every field is null the result is 0.
     */
    public static double totalQuantity(Medicine medicine) {
        double total = 0D;
        if (medicine.getVolume() != null) {
            total += medicine.getVolume();
        }
        if (medicine.getPackageCount() != null && medicine.getWeight() != null) {
            total += medicine.getPackageCount() * medicine.getWeight();
        }
        return total;
    }

    /**
     * Heuristic emulator check on Build fields. A null in any of the five checked fields counts as
     * an emulator before any string test runs, which also keeps the later startsWith and contains
     * calls from hitting null.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT == null || Build.MODEL == null
                || Build.MANUFACTURER == null || Build.BRAND == null
                || Build.DEVICE == null
                || (Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk".equals(Build.PRODUCT));
    }

    /**
     * True only when a volume is recorded and is at most zero and no packages remain. A null
     * volume always gives false.
     */
    public static boolean isDepleted(Medicine medicine) {
        return medicine.getVolume() != null && medicine.getVolume() <= 0D
                && (medicine.getPackageCount() == null || medicine.getPackageCount() == 0);
    }

    /**
     * Checks whether any activity can handle the app's market details link. Any exception is
     * reported under billing/check_market and treated as unavailable.
     */
    public static boolean isMarketAvailable(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.drabefen.medicinechest"));
            if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                return true;
            }
        } catch (Exception e) {
            BiReporter.sendErrorWithThrowable("billing", "check_market", e);
        }
        return false;
    }

    /**
     * Uses the medicine's own dosage amount; getDosage() must not return null here.
     */
    public static boolean hasPositiveBalance(Medicine medicine) {
        return AppUtils.isBalancePositive(medicine, medicine.getDosage().getAmount());
    }

    /**
     * Needs a positive dosage amount and some stock: either packages with a positive weight, or a
     * positive loose volume. The stock is not compared with the dosage size.
     */
    public static boolean isBalancePositive(Medicine medicine, Double dosageAmount) {
        return dosageAmount != null && dosageAmount > 0 &&
                ((medicine.getPackageCount() != null && medicine.getPackageCount() > 0
                        && medicine.getWeight() != null && medicine.getWeight() > 0)
                || (medicine.getVolume() != null && medicine.getVolume() > 0));
    }

    /**
     * Shows every kit by name with the current kit preselected by id, or -1 when no kit matches.
     * When a different kit is picked, the medicine is inserted there before it is deleted from the
     * current kit, so between the two calls it is never absent from both. onKitChanged fires after
     * any selection, including the current kit.
     */
    public static void showMoveToBoxDialog(Context context, final Medication currentKit, int medicineId, final Callback<Void> onKitChanged) {
        final Medicine medicine = MedicineApp.getIntakeTable().medicines.getOne(currentKit, medicineId);
        final Medication[] kits = MedicineApp.getKitRepository().getAll();
        String[] items = new String[kits.length];
        int currentKitPosition = -1;
        for (int i = 0; i < items.length; i++) {
            items[i] = kits[i].getName();
            if (kits[i].getId() == currentKit.getId()) {
                currentKitPosition = i;
            }
        }
        DialogUtils.showSingleChoiceDialog(context, R.string.message_kit_select, items, currentKitPosition, (pos) -> {
            Medication selected = kits[pos];
            if (selected.getId() != currentKit.getId()) {
                MedicineApp.getIntakeTable().medicines.insert(selected, medicine);
                MedicineApp.getIntakeTable().medicines.deleteOne(currentKit, medicine.getId());
            }
            onKitChanged.onResult(null);
        });
    }

    /**
     * Uses commit, so the timestamp is written synchronously before the method returns.
     */
    public static void saveLastSyncTime(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(context.getString(R.string.key_cache_sync_last_time), new Date().getTime())
                .commit();
    }

    /**
     * Zeroes the change counter and stamps the reset time in two separate synchronous commits,
     * count first.
     */
    public static void resetBackupChanges(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences
                .edit()
                .putLong(context.getString(R.string.key_cache_backup_changes_count), 0L)
                .commit();
        preferences
                .edit()
                .putLong(context.getString(R.string.key_cache_backup_changes_date), new Date().getTime())
                .commit();
    }

    /**
     * Relaunches the launcher activity as a new task and clears those above it. System.exit then
     * ends the current process right after startActivity.
     */
    public static void restartApp(Context context) {
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        System.exit(0);
    }

    /**
     * Builds the multiplier 10^precision by repeated multiplication. Any precision below 2 still
     * gives 10. Example: roundTo(2.34567, 3) gives round(2345.67) = 2346, then 2.346.
     */
    public static double roundTo(double value, int precision) {
        int multiplier = 10;
        for (int i = 1; i < precision; i++) {
            multiplier *= 10;
        }
        return (double)Math.round(value * multiplier) / multiplier;
    }

    /**
     * A null or non-numeric value makes parseInt throw NumberFormatException, so both give
     * defaultValue.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Hands orientation back to the system; pairs with lockScreenOrientation.
     */
    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * The triplet holds message, progress and max. Progress and max are applied only when max is
     * positive; otherwise just the message changes. A null dialog is ignored.
     */
    public static void updateProgress(ProgressDialog progress, Triplet progressDetails) {
        if (progress == null) return;
        if (progressDetails.third > 0) {
            progress.setMessage(progressDetails.first);
            progress.setProgress(progressDetails.second);
            progress.setMax(progressDetails.third);
        } else {
            progress.setMessage(progressDetails.first);
        }
    }

    /**
     * Pins the activity to the orientation it is shown in now, as worked out by
     * getPreferredOrientation.
     */
    public static void lockScreenOrientation(Activity activity) {
        activity.setRequestedOrientation(getPreferredOrientation(activity));
    }

    /**
     * Returns the rebuilt medicine and the amount actually taken. If the loose volume covers the
     * dose, the remainder is volume - dose and the full dose is taken. Otherwise unopened packages
     * are drawn on. Example: volume 2, weight 10, 3 packages, dose 5 gives a shortfall of 3, so
     * the remainder is 7 and the result is 2 packages, volume 7, taken 5. With no packages,
     * whatever loose volume is left is taken and the remainder becomes 0.
     */
    public static Pair<Medicine,Double> applyDose(Medicine medicine, double dose) {
        double volume = medicine.getVolume() == null ? 0D : medicine.getVolume();
        int packageCount = medicine.getPackageCount() == null ? 0 : medicine.getPackageCount();
        double remainder;
        boolean openedPackage = false;
        if (volume >= dose) {
            remainder = volume - dose;
            volume = dose;
        } else if (packageCount > 0) {
            // new packages are opened
            remainder = dose - volume;
            // The remainder now holds what is left of the newly opened package after covering the
            // shortfall; a negative value means one package was not enough.
            remainder = medicine.getWeight() - remainder;
            if (remainder >= 0) {
                volume += dose - volume;
            }
            packageCount -= 1;
            // Each further package adds its full weight both to the remainder and to the amount
            // taken, until the remainder is no longer negative or packages run out.
            while (remainder < 0 && packageCount > 0) {
                remainder += medicine.getWeight();
                packageCount -= 1;
                volume += medicine.getWeight();
            }
            // Running out of packages mid-dose leaves the medicine empty rather than negative.
            if (remainder < 0) {
                remainder = 0D;
            }
            openedPackage = true;
        } else {
            // out of balance
            remainder = 0D;
        }
        remainder = AppUtils.roundTo(remainder, 3); // to avoid precision errors
        // Rounded to three decimals as well, so the logged amount matches the stored remainder's
        // precision.
        volume = AppUtils.roundTo(volume, 3);
        MedicineBuilder medicineBuilder = new MedicineBuilder(medicine);
        medicineBuilder.setPackageCount(packageCount);
        medicineBuilder.setVolume(remainder);
        // Only a dose that opened a package stamps the opened date; doses taken from loose volume
        // keep the earlier date.
        if (openedPackage) {
            medicineBuilder.setOpenedDate(new Date());
        }
        medicine = medicineBuilder.build();
        return new Pair<>(medicine, volume);
    }

    /**
     * The dosage row and the new measurement both use the same timestamp and the amount applyDose
     * actually took, which can be less than the requested dose. The measurement is added to the
     * rebuilt medicine before update, so the update persists it.
     */
    public static void logDose(Medication medication, Medicine medicine, Dose dose) {
        double dosage = dose.getAmount();
        Pair<Medicine, Double> applied = applyDose(medicine, dosage);
        Date now = new Date();
        MedicineApp.getDosageTable().insert(medication, medicine.getName(),
                now, applied.second, dose.getForm());
        applied.first.getMeasurements().add(new Measurements.Measurement(now, new Dose(applied.second, dose.getForm())));
        MedicineApp.getIntakeTable().medicines.update(medication, applied.first);
    }

    /**
     * Empty or null text gives null rather than 0, and so does text that is not a number.
     */
    public static Double parseDoubleField(EditText input) {
        Double amount;
        try {
            amount = (input.getText() == null || "".equals(input.getText().toString()))
                    ? null : Double.valueOf(input.getText().toString());
        } catch (NumberFormatException e) {
            amount = null;
        }

        return amount;
    }

    /**
     * Same rules as parseDoubleField, but the value must be a whole number, so "2.5" also gives
     * null.
     */
    public static Integer parseIntField(EditText input) {
        Integer amount;
        try {
            amount = (input.getText() == null || "".equals(input.getText().toString()))
                    ? null : Integer.valueOf(input.getText().toString());
        } catch (NumberFormatException e) {
            amount = null;
        }

        return amount;

    }

    /**
     * Counts one unsynced change toward the next backup.
     */
    public static void markBackupChanged(Context context) {
        addBackupChanges(context, 1);
    }

    /**
     * Reads the counter, adds count and writes the total back. apply writes asynchronously, unlike
     * the commits in resetBackupChanges.
     */
    public static void addBackupChanges(Context context, int count) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long changesCount = preferences.getLong(context.getString(R.string.key_cache_backup_changes_count), 0L);
        changesCount += count;
        preferences
                .edit()
                .putLong(context.getString(R.string.key_cache_backup_changes_count), changesCount)
                .apply();
    }

    /**
     * createTempFile adds a unique suffix after the prefix, so each name ends in
     * _timestamp_<digits>.csv. If getExternalFilesDir returns null, Java's default temp directory
     * is used instead.
     */
    public static File createExportFile(Context context, String fileType, String fileSubFolder) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "MedsWithMe_" + fileType + "_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(fileSubFolder);
        return File.createTempFile(fileName, ".csv", storageDir);
    }

    /**
     * The target folder comes from settings and is created on demand; the mkdirs result is not
     * checked, so a failure only shows when createTempFile throws.
     */
    public static File createPhotoFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(MedicineApp.getSettings().getPrescriptionDir());
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Safe to call with null or on a dialog that is already closed.
     */
    public static void dismissProgress(ProgressDialog progress) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * The tolerance of 0.001 is on the same scale as the three-decimal rounding in applyDose.
     */
    public static boolean almostEquals(double value, double other) {
        return Math.abs(value - other) < 0.001;
    }

    /**
     * Lock-free: retries compareAndSet until no other thread has moved the sequence in between,
     * then returns the value it claimed. After 0xFFFFFF it wraps to 1, so 0 and negative ids are
     * never returned. Example: a current value of 0xFFFFFF is returned and the next call gets 1.
     */
    public static int nextId() {
        while (true) {
            int current = sequence.get();
            int next = current + 1;
            if (next > 0xFFFFFF) {
                next = 1;
            }
            if (sequence.compareAndSet(current, next)) {
                return current;
            }
        }
    }

    /**
     * Picks the first description that applies: estimated days left from the kit's reminders, then
     * whole doses left, then unopened packs, then raw volume over package size. Example: volume
     * 3.5 and weight 10 with no dosage and no packs give "3.5/10.0", and a missing weight shows
     * "?". It returns null when there is no dosage amount, no packs and no volume.
     */
    public static String describeBalance(Medicine medicine, Context ctx) {
        Medication medication = MedicineApp.getKitOf(medicine);
        Date today = new Date();
        Double daysLeft = AppUtils.estimateDaysLeft(medicine,
                MedicineApp.getReminderTable().getAll(medication),
                today);
        String value = null;
        if (daysLeft != null) {
            value = String.format("%.1f", daysLeft);
            value = ctx.getString(R.string.content_medicine_expiration_days, value);
        } else {
            Integer dosesLeft = AppUtils.calculateDosagesLeft(medicine);
            if (dosesLeft != null) {
                if (dosesLeft > 0) {
                    value = ctx.getString(R.string.content_medicine_balance_dosages, dosesLeft);
                } else if (medicine.getVolume() != null && medicine.getVolume() > 0) {
                    value = ctx.getString(R.string.content_medicine_balance_last_dosage);
                } else {
                    value = ctx.getString(R.string.content_medicine_balance_ended);
                }
            } else if (medicine.getPackageCount() != null && medicine.getPackageCount() > 0) {
                value = ctx.getString(R.string.content_medicine_balance_packs, medicine.getPackageCount());
            } else if (medicine.getVolume() != null) {
                if (medicine.getVolume() > 0) {
                    String dosageVolume = "?";
                    if (medicine.getWeight() != null && medicine.getWeight() > 0) {
                        dosageVolume = String.format("%.1f", medicine.getWeight());
                    }
                    value = String.format("%.1f/%s", medicine.getVolume(), dosageVolume);
                } else {
                    value = ctx.getString(R.string.content_medicine_balance_ended);
                }
            }
        }
        return value;

    }

    /**
     * The value must be a Long of epoch milliseconds; any other type throws ClassCastException.
     */
    public static Date toDate(Object value) {
        return value == null ? null : new Date((Long)value);
    }

    /**
     * A Double is returned as is; anything else goes through toString and parsing, e.g. Integer 5
     * becomes 5.0, and unparseable text throws NumberFormatException.
     */
    public static Double toDouble(Object value) {
        return value == null ? null : value instanceof Double ? (Double) value : Double.parseDouble(value.toString());
    }

    /**
     * A stored 0 means a sync never happened. Under 36 hours the text is in whole hours; beyond
     * that it is in truncated days, e.g. 50 hours gives 2 days.
     */
    public static String getLastSyncText(Context context, int prefKey) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long lastSync = preferences.getLong(context.getString(prefKey), 0L);
        Date lastDateSync = lastSync == 0 ? null : new Date(lastSync);
        if (lastDateSync == null) {
            return context.getString(R.string.navigation_main_stats_last_sync_never);
        } else {
            Date today = new Date();
            long diffHours = (today.getTime() - lastDateSync.getTime()) / 1000 / 60 / 60;
            if (diffHours < 36) {
                // display in hours
                return context.getString(R.string.navigation_main_stats_last_sync_hours_ago, diffHours);
            } else {
                int diffDays = (int)(diffHours / 24);
                return context.getString(R.string.navigation_main_stats_last_sync_days_ago, diffDays);
            }
        }
    }

    /**
     * Positive when end is later than start. Partial days are truncated toward zero.
     */
    public static long daysBetween(Date end, Date start) {
        return (end.getTime() - start.getTime()) / 1000 / 60 / 60 / 24;
    }

    /**
     * Months are 30-day blocks and years are 12 of them (360 days). Example: 400 days gives 13
     * months, which is 1 year. Because daysBetween truncates toward zero, a date less than a day
     * in the past gives 0 and shows as 0 days rather than expired.
     */
    public static String describeExpiration(Date expirationDate, Context context) {
        if (expirationDate == null) {
            return context.getString(R.string.content_medicine_expiration_unset);
        }
        Date today = new Date();
        long diffDays = daysBetween(expirationDate, today);
        long diffMonths = diffDays / 30;
        long diffYears = diffMonths / 12;
        if (diffDays < 0) {
            return context.getString(R.string.content_medicine_expiration_expired);
        }
        if (diffDays < 31) {
            return context.getString(R.string.content_medicine_expiration_days, diffDays);
        }
        else if (diffMonths < 12) {
            return context.getString(R.string.content_medicine_expiration_months, diffMonths);
        }
        else {
            return context.getString(R.string.content_medicine_expiration_years, diffYears);
        }
    }

    /**
     * For content URIs the provider's display name is used. An IllegalStateException gives an
     * empty, non-null name, which also skips the path fallback. Other URIs, or a missing row, fall
     * back to the last path segment.
     */
    public static String getFileName(Activity context, Uri file) {
        String fileName = null;
        if (file.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(file, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (IllegalStateException e) {
                fileName = "";
            }
            finally {
                if (cursor != null) cursor.close();
            }
        }
        if (fileName == null) {
            fileName = file.getPath();
            int cut = fileName.lastIndexOf('/');
            if (cut != -1) {
                fileName = fileName.substring(cut + 1);
            }
        }
        return fileName;
    }

    /**
     * Adds a plain "file:" prefix with no slashes; getUriForFile strips exactly these five
     * characters again.
     */
    public static String toFileUrl(String filePath) {
        return "file:" + filePath;
    }

    /**
     * The provider's SIZE column is used when the query returns a row. Otherwise the URI path is
     * read as a local file, whose length is 0 if it does not exist.
     */
    public static long getFileSize(Uri fileUri, Context context) {
        long fileSize = 0;
        Cursor cursor = context.getContentResolver().query(fileUri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                fileSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            } else {
                fileSize = getFileLength(fileUri.getPath());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return fileSize;
    }

    public static long getFileLength(String filePath) {
        return new File(filePath).length();
    }

    /**
     * The authority string must match the FileProvider declared for the app, and the path must lie
     * in one of its configured roots.
     */
    public static Uri getUriForFile(Context context, String filePath) {
        if (filePath.startsWith("file:")) {
            filePath = filePath.substring(5);
        }
        return FileProvider.getUriForFile(context, "com.drabefen.medicinechest.fileprovider", new File(filePath));
    }

    /**
     * Decodes the image and re-encodes it as JPEG at quality 100. The returned count is the raw
     * JPEG byte length, not the Base64 length, and Base64.DEFAULT inserts line breaks.
     * SneakyThrows lets the close calls throw their IOException without it being declared.
     */
    @SneakyThrows
    public static Pair<String, Integer> encodeImageBase64(String imageUri, Context context) throws FileNotFoundException {
        InputStream is = context.getContentResolver().openInputStream(Uri.parse(imageUri));
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] arrayBytes = baos.toByteArray();
            bitmap.recycle();
            baos.close();
            return new Pair<>(Base64.encodeToString(arrayBytes, Base64.DEFAULT), arrayBytes.length);
        } finally {
            is.close();
        }
    }

    /**
     * Only active schedules with a positive dose for this medicine take part, and with none the
     * result is null. The loop then walks forward, taking the earliest next occurrence among them
     * and subtracting this medicine's dose in that rule, until the stock from totalQuantity is
     * used up. Zero stock skips the loop and gives 0.
     */
    public static Double estimateDaysLeft(Medicine medicine, Schedule[] schedules, Date today) {
        ArrayList<Schedule> linkedSchedules = new ArrayList<>();
        for (Schedule schedule : schedules) {
            if (!schedule.isActive()) {
                continue;
            }
            boolean linked = false;
            for (Schedule.ScheduleRule rule : schedule.getRules()) {
                for (Schedule.ScheduledDose dose : rule.getDoses()) {
                    if (dose.itemId != null && dose.itemId == medicine.getId() && dose.dose.getAmount() > 0d) {
                        linked = true;
                        break;
                    }
                }
                if (linked) break;
            }
            if (linked) {
                linkedSchedules.add(schedule);
            }
        }
        if (linkedSchedules.size() == 0) {
            return null;
        }
        double stock = AppUtils.totalQuantity(medicine);
        Date lastDate = today;
        while (stock > 0) {
            ArrayList<Pair<Schedule, Schedule.NextOccurrence>> closest = new ArrayList<>();
            for (Schedule s : linkedSchedules) {
                closest.add(new Pair<>(s, s.nextOccurrenceFor(lastDate, medicine)));
            }
            Pair<Schedule, Schedule.NextOccurrence> earliest = Collections.min(closest, (o1, o2) ->
                    o1.second.getDate().compareTo(o2.second.getDate()));
            lastDate = earliest.second.getDate();
            // The occurrence index selects the rule that fired; only the first dose entry for this
            // medicine in it is subtracted.
            for (Schedule.ScheduledDose scheduledDose : earliest.first.getRules()[earliest.second.getIndex()].getDoses()) {
                if (scheduledDose.itemId != null && scheduledDose.itemId == medicine.getId()) {
                    stock -= scheduledDose.dose.getAmount();
                    break;
                }
            }
        }
        long timeSpan = (lastDate.getTime() - today.getTime());
        // Returned exactly under 3 days and rounded otherwise: 36 hours gives 1.5, while 84 hours
        // gives 3.5, which rounds to 4.0.
        double daysSpan = timeSpan * 1d / TimeUnit.DAYS.toMillis(1);
        if (daysSpan < 3) {
            // if in less than 3 days, show w/ decimals
            return daysSpan;
        } else {
            // if in more than 3 days, show whole
            return (double)Math.round(daysSpan);
        }
    }

    /**
     * Whole doses that fit in the total stock, truncated. Example: volume 3, 2 packages of 10 and
     * dose 4 give 23 / 4 = 5.75, so 5. A null or zero dose amount gives null, which also avoids
     * dividing by zero.
     */
    public static Integer calculateDosagesLeft(Medicine medicine) {
        Integer dosesLeft;

        if (medicine.getDosage().getAmount() != null && medicine.getDosage().getAmount() != 0d) {
            double total = (medicine.getVolume() != null ? medicine.getVolume() : 0)
                    + (medicine.getPackageCount() != null ? medicine.getPackageCount() : 0) *
                    (medicine.getWeight() != null ? medicine.getWeight() : 0D);
            dosesLeft = (int) (total / medicine.getDosage().getAmount());
        } else {
            dosesLeft = null;
        }
        return dosesLeft;
    }
}
