/*
 * Reads and writes user settings in the default SharedPreferences and derives storage paths from
 * them. The context and preferences live in static fields, so each construction replaces them for
 * every instance, and one instance must exist before any getter works. Numeric settings are stored
 * as strings and parsed on read, with an empty string giving the built-in default. The database
 * and prescription-image locations resolve either to the external files directory or to internal
 * storage.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.analytics.AppUtils;
import app.medication.MedicineStorage;

import com.drabefen.medicinechest.R;

import java.io.File;

public class Settings {
    private static Context appContext;
    private static SharedPreferences preferences;

    public Settings(Context context) {
        appContext = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Joins the prescription image directory and fileName; with addPrefix the path is passed
     * through AppUtils.toFileUrl.
     */
    public String getFilePath(String fileName, boolean addPrefix) {
        String filePath = getPrescriptionDir() + File.separator + fileName;
        return addPrefix ? AppUtils.toFileUrl(filePath) : filePath;
    }

    public String getMedicinesDirectory() {
        return getMedicinesPath(isDatabaseOnExternalStorage());
    }

    /**
     * The external path is absolute while the internal one is the bare name Medicines, which
     * moveDatabase completes with the app's databases directory.
     */
    public String getMedicinesPath(boolean inExternal) {
        if(inExternal)
            return appContext.getExternalFilesDir(null).getPath() + File.separator + "Medicines";
        return "Medicines";
    }

    public MedicineStorage getDefaultMedicineStorage() {
        String s = preferences.getString(appContext.getString(R.string.id_preference_default_medicine_storage), null);
        return MedicineStorage.parseLenient(s);
    }

    public String getFileName(String path) {
        return new File(path).getName();
    }

    /**
     * Uses the ByDefault reader, whose default is true, so images resolve to the external folder
     * until the location key is written.
     */
    public String getPrescriptionDir() {
        return getPrescriptionImagesPath(isDatabaseOnExternalStorageByDefault());
    }

    public String getPrescriptionImagesPath(boolean inExternal) {
        if (inExternal)
            return appContext.getExternalFilesDir(null).getPath() + File.separator + "prescription_images";
        return appContext.getFilesDir().getPath() + File.separator + "prescription_images_internal";
    }

    /**
     * A missing key yields "30" and so 30, an empty string also gives 30, and "14" gives 14; text
     * that is not an integer makes parseInt throw NumberFormatException.
     */
    public int getExpiredWarningDays() {
        final String id = appContext.getString(R.string.key_preferences_notifications_expired_medicines_days_before);
        final String def = "30";
        String integer = preferences.getString(id, def);
        if (integer.equals("")) return 30;
        return Integer.parseInt(integer);
    }

    /**
     * Same parsing as getExpiredWarningDays, with 5 as the default.
     */
    public int getEndedIntakesBefore() {
        final String id = appContext.getString(R.string.key_preferences_notifications_ended_medicines_intakes_before);
        final String def = "5";
        String integer = preferences.getString(id, def);
        if (integer.equals("")) return 5;
        return Integer.parseInt(integer);
    }

    /**
     * Same parsing as getExpiredWarningDays, with 50 as the default.
     */
    public int getEndedPercentLeft() {
        final String id = appContext.getString(R.string.key_preferences_notifications_ended_medicines_percent_left);
        final String def = "50";
        String integer = preferences.getString(id, def);
        if (integer.equals("")) return 50;
        return Integer.parseInt(integer);
    }

    /**
     * An empty or missing value means no ringtone and returns null; anything else is parsed as a
     * Uri.
     */
    public Uri getRingtone() {
        final String id = appContext.getString(R.string.key_preferences_notifications_sound_ringtone);
        final String def = "";
        String ringtone = preferences.getString(id, def);
        if (ringtone.equals("")) return null;
        return Uri.parse(ringtone);
    }

    /**
     * Same key as isDatabaseOnExternalStorageByDefault but defaulting to false, so the two differ
     * only while the key is unset.
     */
    public Boolean isDatabaseOnExternalStorage() {
        return preferences.getBoolean(appContext.getString(R.string.id_preference_database_on_external_storage), false);
    }

    public boolean isEndedNotificationEnabled() {
        return preferences.getBoolean(appContext.getString(R.string.id_preference_default_medicine_notification_ended), true);
    }

    public boolean isExpiredNotificationEnabled() {
        return preferences.getBoolean(appContext.getString(R.string.id_preference_default_medicine_notification_expired), true);
    }

    public Boolean isDatabaseOnExternalStorageByDefault() {
        return preferences.getBoolean(appContext.getString(R.string.id_preference_database_on_external_storage), true);
    }

    public boolean isSoundEnabled() {
        return preferences.getBoolean(appContext.getString(R.string.key_preferences_notifications_sound_enabled), true);
    }

    public boolean isVibrateEnabled() {
        return preferences.getBoolean(appContext.getString(R.string.key_preferences_notifications_vibrate_enabled), true);
    }

    public Boolean isExpertModeEnabled() {
        return preferences.getBoolean(appContext.getString(R.string.id_preference_reminder_expert_mode), false);
    }

    public boolean isTipsEnabled() {
        return preferences.getBoolean(appContext.getString(R.string.id_preference_tips_enabled), true);
    }

    public boolean isTutorialModeEnabled() {
        return preferences.getBoolean(appContext.getString(R.string.id_preference_tutorial_mode_enabled), true);
    }

    public void setExpertMode(boolean enabled) {
        preferences.edit()
                .putBoolean(appContext.getString(R.string.id_preference_reminder_expert_mode), enabled)
                .apply();
    }

    /**
     * A null storage is written as a null string, which SharedPreferences treats as removing the
     * key; otherwise its JSON text is stored.
     */
    public void setDefaultMedicineStorage(MedicineStorage newDefault) {
        preferences.edit()
                .putString(appContext.getString(R.string.id_preference_default_medicine_storage),
                        newDefault == null ? null : newDefault.toJson().toString())
                .apply();
    }

}
