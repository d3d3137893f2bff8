/*
 * Holds the app's shared state in static fields: the open SQLite database, the table objects bound
 * to it, billing, settings, the current kit and a lazily built sync client. init or
 * initializeFromContext must run first. That setup starts reporting, feedback and crash handling,
 * opens the database, binds each table to it and loads the current kit, whose non-null value then
 * marks setup as done. moveDatabase copies the database between internal and external storage,
 * stores the new location and restarts the app.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.analytics.DialogUtils;
import app.analytics.EventLogger;
import app.medicine.dao.DatabaseHelper;
import app.medicine.dao.IntakeHistoryDao;
import app.medicine.dao.IntakeReminderDao;
import app.medicine.dao.KitDao;
import app.medicine.dao.MedicineDao;
import app.medicine.dao.PrescriptionDao;
import app.medicine.dao.VersionTable;
import app.medication.Medication;
import app.medication.Medicine;

import c.e.a.sync.SyncClient;

import com.drabefen.medicinechest.R;
import com.drabefen.medicinechest.billing_v4.BillingManager;
import com.drabefen.medicinechest.notifications.FeedbackNotifier;

import com.drabefen.polli.Callback;
import com.drabefen.polli.FeedbackManager;

import drabefen.core.EventSink;
import drabefen.core.UserIdProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MedicineApp {
    private static VersionTable medicineTable;
    private static VersionTable instructionVersions;
    private static MedicineDao intakeTable;
    private static KitDao kitRepository;
    private static PrescriptionDao noteTable;
    private static IntakeReminderDao reminderTable;
    private static IntakeHistoryDao dosageTable;
    private static SQLiteDatabase database;
    /**
     * Also serves as the setup flag: initializeWith returns early while it is non-null, so code
     * that must force a fresh setup clears it first.
     */
    private static Medication currentKit;
    private static int versionCode;
    private static String versionName;
    private static BillingManager billing;
    private static Context appContext;
    private static Settings settings;
    /**
     * Built on the first getSyncManager call and dropped by resetSyncManager.
     */
    private static SyncClient syncManager;

    /**
     * Copies in to out in 10 KB chunks; FileOutputStream creates or truncates the target, and both
     * streams close even when a read or write throws.
     */
    private static void copyFile(String in, String out) throws IOException {
        try (FileInputStream fis = new FileInputStream(in); FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[10240];
            int i;
            while ((i = fis.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
            fos.flush();
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static BillingManager getBilling() {
        return billing;
    }

    public static String getAppVersion() {
        return "1.22.1";
    }

    public static Medication getCurrentKit() {
        return currentKit;
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    public static IntakeHistoryDao getDosageTable() {
        return dosageTable;
    }

    public static IntakeReminderDao getReminderTable() {
        return reminderTable;
    }

    public static Medication getKitById(int id) {
        return kitRepository.getById(id);
    }

    /**
     * Requires currentKit to be loaded. getKitId() is compared with the current kit's id, and on a match
     * the cached kit is returned without a database query.
     */
    public static Medication getKitOf(Medicine medicine) {
        // exclude DB query if possible
        if (medicine.getKitId() == currentKit.getId())
            return currentKit;

        return kitRepository.getById(medicine.getKitId());
    }

    public static KitDao getKitRepository() {
        return kitRepository;
    }

    public static MedicineDao getIntakeTable() {
        return intakeTable;
    }

    public static VersionTable getMedicineTable() {
        return medicineTable;
    }

    public static VersionTable getInstructionVersions() {
        return instructionVersions;
    }

    public static PrescriptionDao getNoteTable() {
        return noteTable;
    }

    public static Settings getSettings() {
        return settings;
    }

    /**
     * Builds the client once and then returns it, so computerId and the premium state only count
     * on the first call after startup or after resetSyncManager. It needs billing and appContext,
     * which initializeWith sets.
     */
    public static SyncClient getSyncManager(String computerId) {
        if (syncManager == null) {
            // The id joins a prefix chosen by premium status with the sync account from
            // DialogUtils, and the same value is passed as the passphrase hash.
            final String id = billing.isPremium() ? String.format("c7dfd47c_%s", DialogUtils.getSyncUserAccount(appContext)) :
                    String.format("066e0265_%s", DialogUtils.getSyncUserAccount(appContext));
            final String passphraseHash = id;
            syncManager = new SyncClient(appContext, "medicine_chest",
                    getAppVersion(), computerId, passphraseHash, "00000000-0000-0000-0000-000000000000",
                    -1, "drabefen.medicine_chest");
        }
        return syncManager;
    }

    public static void init(Activity activity) {
        initializeWith(activity, activity);
    }

    private static void initializeWith(Activity activity, Context context) {
        // Set before the guard, so every call, even one that skips setup, points appContext at the
        // latest context's application context.
        appContext = context.getApplicationContext();

        final String appIdentifier = "medicine_chest";

        // check if already initialized
        if (currentKit != null)
            return;

        long ts = System.nanoTime();

        // If the lookup fails, the version fields keep their previous values, 0 and null on a
        // first run, and those are what BiReporter and the feedback request receive.
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e("drabefen.medicine_chest", "Can't get app appVersion", e);
        }

        final String computerId = UserIdProvider.getUserId(appContext, "drabefen.medicine_chest");
        final String passphraseHash = "00000000-0000-0000-0000-000000000000";
        final EventSink eventSink = EventSink.create(context, appIdentifier, computerId, passphraseHash,
                -1, 600000L, "drabefen.medicine_chest");
        // BiReporter gets its sink here, ahead of CrashHandler.install, whose handler reports
        // through it.
        BiReporter.init(eventSink, versionCode, versionName);
        EventLogger.flush();

        FeedbackManager.sendFeedbackWithCallback(appContext, "drabefen_com", appIdentifier, versionName, computerId, -1,
                new Callback() {
                    @Override
                    public void onDone() {
                        FeedbackNotifier.showFeedbackNotification(appContext);
                    }
                });

        CrashHandler.install();

        settings = new Settings(appContext);

        DatabaseHelper databaseHelper = new DatabaseHelper(appContext);
        // This one writable connection is shared by every table object below; moveDatabase closes
        // it before copying the file.
        database = databaseHelper.getWritableDatabase();

        medicineTable = VersionTable.medicineDatabase;
        medicineTable.setDatabase(database);
        instructionVersions = VersionTable.instructions;
        instructionVersions.setDatabase(database);

        intakeTable = new MedicineDao();
        intakeTable.setDatabase(database);
        noteTable = new PrescriptionDao();
        noteTable.setDatabase(database);
        reminderTable = new IntakeReminderDao();
        reminderTable.setDatabase(database);
        dosageTable = new IntakeHistoryDao();
        dosageTable.setDatabase(database);
        kitRepository = new KitDao();
        kitRepository.setDatabase(database);

        billing = new BillingManager(appContext);

        // Must follow the table setup because it reads through kitRepository; once it sets
        // currentKit, later calls skip setup.
        loadCurrentKit();

        BiReporter.sendTiming("god_object_init", ts);
    }

    public static void initializeFromContext(Context appContext) {
        initializeWith(null, appContext);
    }

    /**
     * Reads the stored kit id, default -1. A negative id, or one getById no longer resolves, falls
     * back to the repository's current kit and stores its id: stored 7 with no such kit gives
     * getCurrent(), say id 3, and 3 is saved.
     */
    public static void loadCurrentKit() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        String key = appContext.getString(R.string.key_preferences_kit_current);
        int currentKitId = preferences.getInt(key, -1);

        // The assignment inside the condition sets currentKit when the stored id resolves, so the
        // block runs only for the fallback.
        if (currentKitId < 0 || (currentKit = getKitRepository().getById(currentKitId)) == null) {
            currentKit = getKitRepository().getCurrent();
            preferences.edit().putInt(key, currentKit.getId()).apply();
        }
    }

    /**
     * Returns true after scheduling a restart and false if any step throws; deleteOriginal removes
     * each source file after it is copied.
     */
    public static boolean moveDatabase(boolean deleteOriginal) {
        Boolean external = settings.isDatabaseOnExternalStorage();
        // from is the current location and to is the other one; the internal path is a bare name
        // that is completed below.
        String from = settings.getMedicinesPath(external);
        String to = settings.getMedicinesPath(!external);

        try {
            PackageManager packageManager = appContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
            String dir = packageInfo.applicationInfo.dataDir + File.separator + "databases" + File.separator;
            // Only the internal side is relative, so it gets the databases directory: moving
            // internal to external copies dataDir/databases/Medicines to the external files
            // directory's Medicines.
            if (external) to = dir + to;
            else from = dir + from;

            // Once closed, every table object holds a closed database until setup runs again.
            database.close();

            File f = new File(to);
            if (f.exists()) f.delete();

            copyFile(from, to);

            if (deleteOriginal)
                new File(from).delete();

            // Both readers use the same key, defaulting to false and true, so they agree only once
            // the key has been written. From then on images move with the database; while it is
            // unset, images already sit in the external folder that getPrescriptionDir resolves.
            if (external.booleanValue() == settings.isDatabaseOnExternalStorageByDefault()) {
                from = settings.getPrescriptionImagesPath(external);
                to = settings.getPrescriptionImagesPath(!external);

                File fromDir = new File(from), toDir = new File(to);
                if (!toDir.exists()) toDir.mkdirs();

                // No folder when no image was ever stored there.
                for (String path : fromDir.exists() ? fromDir.list() : new String[0]) {
                    File fromFile = new File(fromDir.getAbsolutePath() + File.separator + path);
                    copyFile(fromFile.getAbsolutePath(), to + File.separator + fromFile.getName());
                    if (deleteOriginal)
                        fromFile.delete();
                }
            }

            // Cleared so that initializeWith, which skips setup while a kit is loaded, runs in
            // full again.
            currentKit = null;

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
            editor.putBoolean(appContext.getString(R.string.id_preference_database_on_external_storage), !external);
            // commit writes synchronously, so the new location is stored before restartApp is
            // called.
            editor.commit();

            AppUtils.restartApp(appContext);

            return true;
        } catch (Throwable t) {
            BiReporter.sendErrorWithThrowable("god_object", "move_database", t);
            // Closed for the copy: open it again where the stored location points.
            if (!database.isOpen()) {
                // Without clearing currentKit, initializeWith would return before reopening the
                // database.
                currentKit = null;
                initializeWith(null, appContext);
            }
            return false;
        }
    }

    /**
     * The next getSyncManager call then builds a new client from the current premium state and
     * account.
     */
    public static void resetSyncManager() {
        syncManager = null;
    }

    /**
     * commit stores the id before loadCurrentKit reads it back; if that id does not resolve to a
     * kit, the repository's current kit replaces it.
     */
    public static void setCurrentKit(Medication kit) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit()
                .putInt(appContext.getString(R.string.key_preferences_kit_current), kit.getId()).commit();
        loadCurrentKit();
    }

}
