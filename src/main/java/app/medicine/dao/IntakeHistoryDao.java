/*
 * Keeps a dose-intake history for each medication in its own table, named from the medication's
 * brand plus "_IntakeHistory". Instance methods insert, find, list, update and delete rows through
 * the database given to setDatabase. Each write marks the backup as changed, and each operation
 * reports its timing. The static upgradeSchema migrates the history table of every kit prefix to
 * the current columns.
 */
package app.medicine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.MedicineApp;
import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.medication.Dose;
import app.medication.DoseRecord;
import app.medication.Medication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class IntakeHistoryDao {
    /**
     * Set only by setDatabase, and used by every instance method, so setDatabase must be called
     * before any of them.
     */
    private SQLiteDatabase db;

    /**
     * Plain CREATE TABLE, so this fails if the table already exists.
     */
    public static void createTable(SQLiteDatabase db, String prefix) {
        db.execSQL(buildCreateTableSql(historyTableName(prefix)));
    }

    /**
     * The row's Id becomes the record's id, which delete uses to target a single row.
     */
    private static DoseRecord readIntake(Cursor r) {
        String name = CursorUtils.getString(r, "MedicineName");
        // A Date of 0 or less comes back as null, because of CursorUtils.getDate.
        Date date = CursorUtils.getDate(r, "Date");
        double amount = CursorUtils.getDouble(r, "Amount");
        String formCode = CursorUtils.getString(r, "DoseForm");
        int id = CursorUtils.getInteger(r, "Id");
        return new DoseRecord(name, date, new Dose(amount, formCode), id);
    }

    private static String buildCreateTableSql(String tableName) {
        // In SQLite, "Id INTEGER PRIMARY KEY" is an alias for the rowid, so a row inserted without
        // an Id gets one assigned automatically.
        return "CREATE TABLE " + tableName + "( MedicineName TEXT, Date INTEGER, Amount REAL, DoseForm TEXT, Id INTEGER PRIMARY KEY )";
    }

    private static String historyTableName(String tableName) {
        // For example, the name "Aspirin" gives "Aspirin_IntakeHistory".
        return tableName + "_IntakeHistory";
    }

    /**
     * Id is left out, so SQLite assigns it. The date is stored as epoch milliseconds and must not
     * be null.
     */
    private static ContentValues buildValues(String name, Date date, double amount, String formCode) {
        ContentValues values = new ContentValues();
        values.put("MedicineName", name);
        values.put("Date", date.getTime());
        values.put("Amount", amount);
        values.put("DoseForm", formCode);
        return values;
    }

    /**
     * Same as buildValues but without MedicineName, so an update never changes the stored name.
     */
    private static ContentValues buildUpdateValues(Date date, double amount, String formCode) {
        ContentValues values = new ContentValues();
        values.put("Date", date.getTime());
        values.put("Amount", amount);
        values.put("DoseForm", formCode);
        return values;
    }

    public static void upgradeSchema(SQLiteDatabase db, int oldVersion) {
        try {
            // Every prefix is migrated in one transaction. endTransaction runs in finally, so an
            // exception rolls back the work already done for all prefixes.
            db.beginTransaction();
            // Cases fall through so an old schema receives every later migration step.
            switch (oldVersion) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // The table is created here without DoseForm, which the next step adds. For
                    // example, oldVersion 5 runs both loops, oldVersion 10 runs only the ALTER,
                    // and 12 or higher runs nothing.
                    for (String prefix : KitDao.getAllPrefixes(db)) {
                        db.execSQL(
                                "CREATE TABLE " + historyTableName(prefix)
                                        + "( MedicineName TEXT, Date INTEGER, Amount REAL, Id INTEGER PRIMARY KEY )"
                        );
                    }
                case 9:
                case 10:
                case 11:
                    for (String prefix : KitDao.getAllPrefixes(db)) {
                        db.execSQL(
                                "ALTER TABLE " + historyTableName(prefix)
                                        + " ADD COLUMN DoseForm TEXT DEFAULT NULL"
                        );
                    }
                    break;
            }
            // Reached only when no statement threw; without it, endTransaction rolls everything
            // back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void insert(Medication medicine, String name, Date date, double amount, String formCode) {
        long start = System.nanoTime();

        // The table is chosen by the medicine's brand, while the name argument is stored as
        // MedicineName.
        db.insert(
                historyTableName(medicine.getBrand()),
                null,
                buildValues(name, date, amount, formCode)
        );

        AppUtils.markBackupChanged(MedicineApp.getAppContext());
        BiReporter.sendTiming("intake_history_dao_insert", start);
    }

    public void delete(Medication medicine, DoseRecord intake) {
        long start = System.nanoTime();

        // A non-negative id is a row Id, so exactly that row is deleted. A negative id means
        // the Id is unknown, so every row with the same date, name and nearly equal amount is
        // deleted.
        if (intake.getId() >= 0) {
            // The Id is a number, so it is formatted straight into the where clause, for example
            // "Id=42".
            db.delete(historyTableName(medicine.getBrand()), String.format("%s=%s", "Id", intake.getId()), null);
        } else {
            for (DoseRecord i : findMatching(medicine, intake)) {
                // Each match is deleted by its own Id, which findMatching read from its row.
                db.delete(historyTableName(medicine.getBrand()), String.format("%s=%s", "Id", i.getId()), null);
            }
        }

        AppUtils.markBackupChanged(MedicineApp.getAppContext());
        BiReporter.sendTimingWithData("intake_history_dao_delete", "completed", start, new HashMap<>());
    }

    public void drop(Medication medicine) {
        long start = System.nanoTime();

        CursorUtils.dropTable(db, historyTableName(medicine.getBrand()));

        AppUtils.markBackupChanged(MedicineApp.getAppContext());
        BiReporter.sendTiming("intake_history_dao_drop", start);
    }

    public List<DoseRecord> findMatching(Medication medicine, DoseRecord intake) {
        long start = System.nanoTime();

        // Date and name must match exactly in SQL. The amount is compared below in Java with
        // AppUtils.almostEquals instead of REAL equality in the query.
        Cursor c = db.query(
                historyTableName(medicine.getBrand()),
                null,
                "Date=? AND MedicineName=?",
                new String[] { Long.toString(intake.getDate().getTime()), intake.getName() },
                null,
                null,
                null
        );
        // The row count is only a capacity hint; rows whose amount differs are skipped.
        ArrayList<DoseRecord> result = new ArrayList<>(c.getCount());
        while (c.moveToNext()) {
            DoseRecord i = readIntake(c);
            if (AppUtils.almostEquals(i.getDose().getAmount(), intake.getDose().getAmount())) {
                result.add(i);
            }
        }
        c.close();

        BiReporter.sendTimingWithData("intake_history_dao_find", "completed", start, new HashMap<>());
        return result;
    }

    public List<DoseRecord> getAll(Medication m) {
        long start = System.nanoTime();

        // There is no ORDER BY, so rows come back in whatever order SQLite returns them.
        Cursor r = db.rawQuery(String.format("SELECT * FROM %s", historyTableName(m.getBrand())), null);
        ArrayList<DoseRecord> result;
        if (r.moveToFirst()) {
            int i;
            result = new ArrayList<>(r.getCount());
            // Starting on the first row, each pass reads before advancing, so exactly getCount
            // rows are read.
            for (i = 0; i < r.getCount(); i++) {
                result.add(readIntake(r));
                r.moveToNext();
            }
        } else {
            result = new ArrayList<>();
        }
        r.close();

        HashMap<String, Object> dimensions = new HashMap<>();
        dimensions.put("items_count", result.size());

        BiReporter.sendTimingWithData("intake_history_dao_get_all", "completed", start, dimensions);
        return result;
    }

    public void setDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    public void update(Medication medicine, long intakeId, Date newDate, double newAmount, String newDoseForm) {
        long start = System.nanoTime();

        // Only the row whose Id equals intakeId changes; if no row matches, nothing happens.
        // MedicineName is kept.
        db.update(
                historyTableName(medicine.getBrand()),
                buildUpdateValues(newDate, newAmount, newDoseForm),
                "Id=" + intakeId,
                null
        );

        AppUtils.markBackupChanged(MedicineApp.getAppContext());
        BiReporter.sendTiming("intake_history_dao_update", start);
    }
}
