/*
 * Opens the app's SQLite database at a path taken from the settings, with schema version 15. On
 * first open it creates the tables of several DAOs. When a stored database has an older version,
 * it runs every DAO's migration in a fixed order. Both paths report their duration to analytics.
 */
package app.medicine.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.MedicineApp;
import app.analytics.BiReporter;

import java.util.HashMap;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        // The version passed here is what SQLiteOpenHelper compares with the stored version to
        // decide between onCreate and onUpgrade.
        super(context, MedicineApp.getSettings().getMedicinesDirectory(), null, 15);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        long start = System.nanoTime();

        KitDao.createTable(db);
        VersionTable.createTables(db);
        MedicineDatabaseDao.createTables(db);
        ScannerIndexDao.createTables(db);
        MedicineInstructionsDao.createTables(db);

        HashMap<String, Object> dimensions = new HashMap<>();
        // This repeats the literal from the constructor, so both must change together or the
        // report will show the wrong version.
        dimensions.put("db_version", 15);
        BiReporter.sendTimingWithData("dao_init", "completed", start, dimensions);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        long start = System.nanoTime();
        HashMap<String, Object> dimensions = new HashMap<>();
        dimensions.put("scheme_old", oldVersion);
        dimensions.put("scheme_new", newVersion);
        // Each DAO gets only oldVersion and chooses its own steps. KitDao upgrades first, before
        // IntakeHistoryDao reads the kit prefixes through KitDao.getAllPrefixes.
        try {
            KitDao.upgrade(db, oldVersion);
            MedicineDao.upgrade(db, oldVersion);
            MedicineDatabaseDao.upgradeTables(db, oldVersion);
            MedicineInstructionsDao.upgradeTables(db, oldVersion);
            ScannerIndexDao.upgradeTables(db, oldVersion);
            VersionTable.upgrade(db, oldVersion);
            PrescriptionDao.upgradeTables(db, oldVersion);
            IntakeReminderDao.migrate(db, oldVersion);
            IntakeHistoryDao.upgradeSchema(db, oldVersion);
        } catch (Throwable th) {
            BiReporter.sendTimingWithErrorData("dao_upgrade", "error", start, dimensions, th);
            throw th;
        }
        BiReporter.sendTimingWithData("dao_upgrade", "completed", start, dimensions);
    }
}
