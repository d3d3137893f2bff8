/*
 * Stores medicines for each medication in SQLite, in two tables with the same columns per prefix
 * taken from Medication.getBrand(): prefix_Medicines and prefix_ShoppingList. Callers go through
 * the medicines or shoppingList field, which are TableDao subclasses that only choose the table
 * name and forward to the private MedicineDao methods. Those methods share the one database handle
 * passed to setDatabase. Writes turn a Medicine into ContentValues, storing lists, the dose and
 * the intake history as JSON text. Reads rebuild a Medicine from a cursor row and fall back to
 * older single-value columns, while the static createTables and upgrade build and migrate the
 * schema.
 */
package app.medicine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.MedicineApp;
import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.medication.Dose;
import app.medication.Measurements;
import app.medication.Measurements.Measurement;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.MedicineStorage;
import app.medication.Schedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.lang3.StringUtils;

/**
 * Every query, write and timing report below goes through the shared database field, so one
 * instance serves both tables of every prefix.
 */
public class MedicineDao {
    /**
     * Entry point for the prefix_Medicines tables. Because TableDao is an inner class, this object
     * uses this MedicineDao's database.
     */
    public Dao medicines = new MedicinesDao();
    /**
     * Entry point for the prefix_ShoppingList tables. It has the same schema and methods as
     * medicines and differs only in the table suffix.
     */
    public Dao shoppingList = new ShoppingListDao();

    /**
     * Stays null until setDatabase is called. Any DAO call made before that fails when it touches
     * this field.
     */
    private SQLiteDatabase database;

    /**
     * Must be called before any method of medicines or shoppingList. The handle is not opened or
     * closed here; it is only stored and used.
     */
    public void setDatabase(final SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Each method takes a Medication. Its getBrand() value picks the table prefix, and its getId()
     * is written into every Medicine read back.
     */
    public interface Dao {

        Medicine[] getAll(Medication medication);

        void update(Medication medication, Medicine medicine);

        void dropTable(Medication medication);

        List<Medicine> findAll(Medication medication, String name);

        void restore(Medication medication, Medicine medicine);

        Medicine findOne(Medication medication, String name);

        /**
         * With SortOrder.ByName the rows come back ordered by the Name column; otherwise they come
         * back ordered by Id.
         */
        Medicine[] getAllOrdered(Medication medication, SortOrder order);

        /**
         * Removing a medicine also clears references to its id in that medication's reminder
         * schedules, not only the table row.
         */
        void deleteOne(Medication medication, int medicineId);

        /**
         * Returns null when no row has the given Id.
         */
        Medicine getOne(Medication medication, int id);

        void deleteAll(Medication medication);

        /**
         * Returns the row id SQLite assigns, because the written values never include Id.
         */
        long insert(Medication medication, Medicine medicine);
    }

    /**
     * Loads at most one row by primary key. For id 42 on prefix Default the query is SELECT * FROM
     * Default_Medicines WHERE Id=42. The result is null when the cursor is empty.
     */
    private Medicine findById(final Medication medication, final int medicineId, final String tableName) {
        long start = System.nanoTime();
        final Cursor cursor = database.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", tableName,
                "Id", medicineId), null);
        Medicine medicine = null;
        if (cursor.moveToFirst()) {
            medicine = readMedicine(cursor, medication);
        }
        cursor.close();
        // The timing report carries items_count 1 on a hit and 0 on a miss, so lookups that found
        // nothing can be told apart.
        HashMap<String, Object> additionalParams = new HashMap<>();
        additionalParams.put("items_count", medicine != null ? 1 : 0);
        BiReporter.sendTimingWithData("medicine_dao", "get_one", start, additionalParams);
        return medicine;
    }

    /**
     * Each override builds the table name from medication.getBrand() through tableName and
     * delegates to the matching MedicineDao method. Subclasses therefore change only which table
     * is used, never how rows are read or written.
     */
    public abstract class TableDao implements Dao {
        @Override
        public Medicine[] getAll(final Medication medication) {
            // getAll is getAllOrdered fixed to SortOrder.ById, so rows come back in primary key
            // order.
            return queryAll(medication, tableName(medication.getBrand()), SortOrder.ById);
        }

        @Override
        public void update(final Medication medication, final Medicine medicine) {
            MedicineDao.this.update(medicine, tableName(medication.getBrand()));
        }

        @Override
        public void dropTable(final Medication medication) {
            MedicineDao.this.dropTable(tableName(medication.getBrand()));
        }

        @Override
        public List<Medicine> findAll(final Medication medication, final String name) {
            return MedicineDao.this.findAll(medication, name, tableName(medication.getBrand()));
        }

        @Override
        public void restore(final Medication medication, final Medicine medicine) {
            MedicineDao.this.restore(medicine, tableName(medication.getBrand()));
        }

        @Override
        public Medicine findOne(final Medication medication, final String name) {
            return MedicineDao.this.findOne(medication, name, tableName(medication.getBrand()));
        }

        @Override
        public Medicine[] getAllOrdered(final Medication medication, final SortOrder order) {
            return queryAll(medication, tableName(medication.getBrand()), order);
        }

        @Override
        public void deleteOne(final Medication medication, final int medicineId) {
            MedicineDao.this.deleteOne(medication, medicineId, tableName(medication.getBrand()));
        }

        @Override
        public Medicine getOne(final Medication medication, final int id) {
            return findById(medication, id, tableName(medication.getBrand()));
        }

        @Override
        public void deleteAll(final Medication medication) {
            MedicineDao.this.deleteAll(tableName(medication.getBrand()));
        }

        @Override
        public long insert(final Medication medication, final Medicine medicine) {
            return MedicineDao.this.insert(medicine, tableName(medication.getBrand()));
        }

        /**
         * Turns the brand prefix into a full table name. For prefix Default the results are
         * Default_Medicines and Default_ShoppingList.
         */
        protected abstract String tableName(String prefix);
    }

    /**
     * Works on prefix_ShoppingList tables through the shared TableDao logic.
     */
    public class ShoppingListDao extends TableDao {
        @Override
        protected String tableName(String prefix) {
            return shoppingListTableName(prefix);
        }
    }

    /**
     * Works on prefix_Medicines tables through the shared TableDao logic.
     */
    public class MedicinesDao extends TableDao {
        @Override
        protected String tableName(String prefix) {
            return medicinesTableName(prefix);
        }
    }

    /**
     * The row is deleted first. Then each schedule that getForMedicine returns for this medicine
     * is rebuilt with the medicine's doses unlinked and written back, so no stored schedule keeps
     * pointing at the removed Id.
     */
    private void deleteOne(final Medication medication, final int medicineId, final String tableName) {
        long start = System.nanoTime();
        // The delete uses the plain Id in the where clause, so a missing id removes nothing and
        // does not throw here.
        database.delete(tableName, String.format("%s=%s", "Id", medicineId), null);
        // Schedules are looked up by medication and medicine id through the reminder table from
        // MedicineApp, which is separate from this DAO's database handle.
        final Schedule[] schedules = MedicineApp.getReminderTable().getForMedicine(medication, medicineId);
        for (final Schedule schedule : schedules) {
            final Schedule.ScheduleRule[] rules = schedule.getRules();
            clearMedicineReference(rules, medicineId);
            // The rules array was changed in place by clearMedicineReference just above, so
            // the new schedule carries the cleared doses.
            final Schedule newSchedule = new Schedule(schedule.getId(),
                    medication.getId(),
                    schedule.getUnit(), schedule.getStartDate(),
                    schedule.getEndDate(), rules, schedule.isActive(),
                    schedule.isPaused(), schedule.getInterval(),
                    schedule.getLabel());
            // Each rebuilt schedule keeps the old schedule's id, dates, flags, interval and label,
            // so the update replaces only its rules.
            MedicineApp.getReminderTable().update(medication, newSchedule);
        }
        // Called once after the delete and all schedule updates, in the same way as the other
        // write methods.
        AppUtils.markBackupChanged(MedicineApp.getAppContext());
        BiReporter.sendTiming("medicine_dao_delete_one", start);
    }

    /**
     * Must stay in sync with the names used in upgrade, which builds the same Default_ShoppingList
     * and per-prefix names through this helper.
     */
    private static String shoppingListTableName(String prefix) {
        return prefix + "_ShoppingList";
    }

    /**
     * Used by createTables, upgrade and MedicinesDao, so changing the suffix changes the table
     * that all three address.
     */
    private static String medicinesTableName(String prefix) {
        return prefix + "_Medicines";
    }

    /**
     * The column names are the stored schema and differ from the getter names; for example,
     * "Notes" holds getLocation() and "DosageForm" holds getNote(). Any change here must keep
     * each value in the column that readMedicine reads back for the same constructor argument.
     */
    private static ContentValues toContentValues(final Medicine medicine) {
        final ContentValues medValues = new ContentValues();
        medValues.put("Name", medicine.getName());
        medValues.put("Category", medicine.getDescription());
        medValues.put("RemoteId", medicine.getRemoteId());
        // A missing opened date is stored as 0, not as SQL NULL, unlike the nullable numeric
        // columns written through the helpers below.
        if (medicine.getOpenedDate() != null) {
            medValues.put("LastBoxingOpenDate", medicine.getOpenedDate().getTime());
        } else {
            medValues.put("LastBoxingOpenDate", 0);
        }
        // Stored as a JSON array of epoch milliseconds, for example [1000,2000].
        // parseExpirationDates reads it back.
        medValues.put("ExpirationDates", serializeExpirationDates(medicine));
        // Null becomes SQL NULL instead of a number, so an unset shelf life stays distinguishable
        // from 0.
        putNullableInteger(medValues, "OpenedBoxingValidDays", medicine.getShelfLifeDays());
        medValues.put("Notes", medicine.getLocation());
        // A null storage writes SQL NULL. On read, readStorage then falls back to the legacy
        // Storage column.
        medValues.put("StorageV2", medicine.getStorage() != null ? MedicineStorageDao.toJson(medicine.getStorage()).toString() : null);
        medValues.put("DosageForm", medicine.getNote());
        putNullableDouble(medValues, "BoxingSize", medicine.getWeight());
        putNullableInteger(medValues, "BoxingCount", medicine.getPackageCount());
        putNullableDouble(medValues, "Balance", medicine.getVolume());
        medValues.put("Dose", Dose.serializeOrNull(medicine.getDosage()));
        medValues.put("PrescriptionIds", serializePrescriptionIds(medicine));
        // ContentValues stores the boolean and SQLite keeps it as an INTEGER. The read side turns
        // it back with CursorUtils.getBoolean.
        medValues.put("PrescriptionRequired", medicine.isPrescriptionRequired());
        medValues.put("NotificationShelfLife", medicine.isNotifiable());
        medValues.put("NotificationShelfLifeDaysBefore", medicine.getRemainingCount());
        medValues.put("NotificationAmount", medicine.isAmountNotification());
        medValues.put("IntakeHistory", serializeIntakeHistory(medicine.getMeasurements()));
        medValues.put("ActiveDrugSubstance", medicine.getActiveSubstance());
        putNullableInteger(medValues, "StorageTemperature", medicine.getMinTemperature());
        medValues.put("Manufacturer", medicine.getManufacturer());
        // The purchase date follows the same rule as the opened date: null is written as 0.
        if (medicine.getPurchaseDate() != null) {
            medValues.put("AcquireDate", medicine.getPurchaseDate().getTime());
        } else {
            medValues.put("AcquireDate", 0);
        }
        putNullableDouble(medValues, "AcquirePrice", medicine.getPrice());
        medValues.put("AcquirePlace", medicine.getLotNumber());
        return medValues;
    }

    /**
     * Keeps an absent Double as SQL NULL. Boxing a null into put would not compile to the right
     * overload and would not record a NULL.
     */
    private static void putNullableDouble(final ContentValues medValues, final String column, final Double value) {
        if (value == null) {
            medValues.putNull(column);
        } else {
            medValues.put(column, value);
        }
    }

    /**
     * Same rule as putNullableDouble for Integer columns, so unset counts and temperatures read
     * back through CursorUtils.getInteger as absent.
     */
    private static void putNullableInteger(final ContentValues medValues, final String column, final Integer value) {
        if (value == null) {
            medValues.putNull(column);
        } else {
            medValues.put(column, value);
        }
    }

    /**
     * Drops only the one named table. The other table for the same prefix is untouched.
     */
    private void dropTable(final String tableName) {
        long start = System.nanoTime();
        CursorUtils.dropTable(database, tableName);
        AppUtils.markBackupChanged(MedicineApp.getAppContext());
        BiReporter.sendTiming("medicine_dao_drop", start);
    }

    /**
     * Empties the table but keeps it and its schema. The table name is concatenated into the SQL,
     * so it must come from the tableName helpers.
     */
    private void deleteAll(String tableName) {
        long start = System.nanoTime();
        database.execSQL("DELETE FROM " + tableName);
        AppUtils.markBackupChanged(MedicineApp.getAppContext());
        BiReporter.sendTiming("medicine_dao_delete_all", start);
    }

    /**
     * Id is absent from the values, so SQLite assigns a new key for the INTEGER PRIMARY KEY
     * column. SQLiteDatabase.insert returns that row id, or -1 on failure.
     */
    private long insert(final Medicine medicine, final String tableName) {
        long start = System.nanoTime();
        final ContentValues medValues = toContentValues(medicine);
        long id = database.insert(tableName, null, medValues);
        AppUtils.markBackupChanged(MedicineApp.getAppContext());
        BiReporter.sendTiming("medicine_dao_insert", start);
        return id;
    }

    /**
     * Holds the current full schema with 26 columns. toContentValues writes every column here
     * except Id, and readMedicine reads them all back.
     */
    private static String createTableSql(String tableName) {
        return "CREATE TABLE " + tableName
                + "( Name TEXT, RemoteId INTEGER, Category TEXT, ExpirationDates TEXT, OpenedBoxingValidDays INTEGER, Notes TEXT, StorageV2 TEXT, DosageForm TEXT, BoxingSize REAL, BoxingCount INTEGER, Balance REAL, Dose TEXT, PrescriptionIds TEXT, PrescriptionRequired INTEGER, NotificationShelfLife INTEGER, NotificationShelfLifeDaysBefore INTEGER, NotificationAmount INTEGER, IntakeHistory TEXT, LastBoxingOpenDate INTEGER, ActiveDrugSubstance TEXT, StorageTemperature INTEGER, Manufacturer TEXT, AcquireDate INTEGER, AcquirePrice REAL, AcquirePlace TEXT, Id INTEGER PRIMARY KEY )";
    }

    /**
     * Creates both tables for a new prefix, in the same schema. For prefix Default this creates
     * Default_Medicines and Default_ShoppingList.
     */
    public static void createTables(SQLiteDatabase db, final String prefix) {
        db.execSQL(createTableSql(medicinesTableName(prefix)));
        db.execSQL(createTableSql(shoppingListTableName(prefix)));
    }

    // Falls back to the legacy plain-text "Storage" column when "StorageV2" is not set.
    private static MedicineStorage readStorage(final Cursor cursor) {
        if (cursor.isNull(cursor.getColumnIndex("StorageV2"))) {
            final String storage = CursorUtils.getString(cursor, "Storage");
            return StringUtils.isEmpty(storage) ? null : new MedicineStorage(storage, null);
        }
        return MedicineStorageDao.fromJsonString(CursorUtils.getString(cursor, "StorageV2"));
    }

    /**
     * Reads every row into an array sized by the cursor count. For ByName on prefix Default the
     * query is SELECT * FROM Default_Medicines ORDER BY Name.
     */
    private Medicine[] queryAll(final Medication medication, final String tableName, SortOrder sortOrder) {
        long start = System.nanoTime();
        String orderByColumn;
        switch (sortOrder) {
            case ByName:
                orderByColumn = "Name";
                break;
            case ById:
            // ById and any other value order by Id, so an unexpected enum value still yields a
            // valid query.
            default:
                orderByColumn = "Id";
        }
        final Cursor cursor = database.rawQuery(String.format("SELECT * FROM %s ORDER BY %s", tableName, orderByColumn), null);
        // On an empty table moveToFirst returns false, but the count is 0, so the loop below never
        // reads.
        cursor.moveToFirst();
        final int numericRows = cursor.getCount();
        // The array length equals the row count. With 3 rows, the loop reads positions 0, 1 and 2
        // and the last moveToNext goes past the end harmlessly.
        final Medicine[] medicines = new Medicine[numericRows];
        for (int i = 0; i < numericRows; i++) {
            medicines[i] = readMedicine(cursor, medication);
            cursor.moveToNext();
        }
        HashMap<String, Object> additionalParams = new HashMap<>();
        additionalParams.put("items_count", numericRows);
        // The cursor is closed only after the count has been copied into the report parameters.
        cursor.close();
        BiReporter.sendTimingWithData("medicine_dao", "get_all", start, additionalParams);
        return medicines;
    }

    /**
     * Maps one cursor row to a Medicine, taking the owner id from the Medication rather than from
     * the table. Legacy fallbacks for expiration dates, storage and prescriptions happen in the
     * read helpers it calls.
     */
    private static Medicine readMedicine(Cursor cursor, Medication medication) {
        return new Medicine(
                CursorUtils.getInt(cursor, "Id"),
                medication.getId(),
                CursorUtils.getInteger(cursor, "RemoteId"),
                CursorUtils.getString(cursor, "Name"),
                CursorUtils.getString(cursor, "Category"),
                readExpirationDates(cursor),
                CursorUtils.getString(cursor, "DosageForm"),
                readStorage(cursor),
                CursorUtils.getDouble(cursor, "BoxingSize"),
                CursorUtils.getInteger(cursor, "BoxingCount"),
                CursorUtils.getDouble(cursor, "Balance"),
                Dose.fromJson(CursorUtils.getString(cursor, "Dose")),
                CursorUtils.getBoolean(cursor, "PrescriptionRequired"),
                readPrescriptionIds(cursor),
                CursorUtils.getString(cursor, "Notes"),
                CursorUtils.getString(cursor, "ActiveDrugSubstance"),
                CursorUtils.getInteger(cursor, "StorageTemperature"),
                CursorUtils.getString(cursor, "Manufacturer"),
                CursorUtils.getDate(cursor, "AcquireDate"),
                CursorUtils.getDouble(cursor, "AcquirePrice"),
                CursorUtils.getString(cursor, "AcquirePlace"),
                CursorUtils.getBoolean(cursor, "NotificationShelfLife"),
                CursorUtils.getInteger(cursor, "NotificationShelfLifeDaysBefore"),
                CursorUtils.getInteger(cursor, "OpenedBoxingValidDays"),
                CursorUtils.getBoolean(cursor, "NotificationAmount"),
                deserializeIntakeHistory(CursorUtils.getString(cursor, "IntakeHistory")),
                CursorUtils.getDate(cursor, "LastBoxingOpenDate"));
    }

    // Falls back to the legacy single "PrescriptionId" column when "PrescriptionIds" is not set.
    private static List<Integer> readPrescriptionIds(final Cursor cursor) {
        if (cursor.isNull(cursor.getColumnIndex("PrescriptionIds"))) {
            // With no JSON value the result holds at most one id from the old column, and it is
            // empty when that column is null too.
            final ArrayList<Integer> list = new ArrayList<>();
            final Integer prescriptionId = CursorUtils.getInteger(cursor, "PrescriptionId");
            if (prescriptionId != null) {
                list.add(prescriptionId);
            }
            return list;
        }
        return parsePrescriptionIds(CursorUtils.getString(cursor, "PrescriptionIds"));
    }

    /**
     * Parses a JSON int array such as [3,7] into [3, 7]. On malformed input the error is reported
     * and the ids parsed before the failure are still returned.
     */
    private static ArrayList<Integer> parsePrescriptionIds(final String prescriptionIds) {
        final ArrayList<Integer> result = new ArrayList<>();
        try {
            final JSONArray jsonArray = new JSONArray(prescriptionIds);
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getInt(i));
            }
        } catch (JSONException exc) {
            BiReporter.sendErrorWithThrowable("medicine_dao_deserialize", "prescription_ids", exc);
        }
        // Never returns null, so callers can iterate the result without a check.
        return result;
    }

    // Falls back to the legacy single "ExpirationDate" column when "ExpirationDates" is not set.
    private static ArrayList<Date> readExpirationDates(Cursor cursor) {
        // With no JSON value the result has at most one date from the old column, so older rows
        // still show their single expiration.
        if (cursor.isNull(cursor.getColumnIndex("ExpirationDates"))) {
            final ArrayList<Date> list = new ArrayList<>();
            final Date date = CursorUtils.getDate(cursor, "ExpirationDate");
            if (date != null) {
                list.add(date);
            }
            return list;
        }
        return parseExpirationDates(CursorUtils.getString(cursor, "ExpirationDates"));
    }

    /**
     * Turns a JSON array of epoch milliseconds into Dates. For [1000,2000] it returns two Dates
     * one second apart.
     */
    private static ArrayList<Date> parseExpirationDates(final String expirationDates) {
        final ArrayList<Date> result = new ArrayList<>();
        try {
            final JSONArray jsonArray = new JSONArray(expirationDates);
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(new Date(jsonArray.getLong(i)));
            }
        } catch (JSONException exc) {
            BiReporter.sendErrorWithThrowable("medicine_dao_deserialize", "expiration_dates", exc);
        }
        return result;
    }

    /**
     * Writes the medicine back under its own Id, so a row that was deleted returns with the same
     * key. An Id already present in the table makes the insert fail without throwing.
     */
    private void restore(final Medicine medicine, final String tableName) {
        long start = System.nanoTime();
        final ContentValues medValues = toContentValues(medicine);
        // This is the only difference from insert: the Id column is set explicitly instead of
        // letting SQLite pick one.
        medValues.put("Id", medicine.getId());
        database.insert(tableName, null, medValues);
        AppUtils.markBackupChanged(MedicineApp.getAppContext());
        BiReporter.sendTiming("medicine_dao_restore", start);
    }

    /**
     * Matches Name exactly through a bound argument and returns every matching row. The result is
     * an empty list when none match.
     */
    private List<Medicine> findAll(final Medication medication, final String name, final String tableName) {
        long start = System.nanoTime();
        final Cursor cursor = database.query(tableName, null, "Name=?", new String[]{name}, null, null, null);
        final List<Medicine> medicines = new ArrayList<>();
        // moveToNext from the initial position before the first row visits each row once,
        // including the first.
        while (cursor.moveToNext()) {
            medicines.add(readMedicine(cursor, medication));
        }
        cursor.close();
        BiReporter.sendTiming("medicine_dao_find_all", start);
        return medicines;
    }

    /**
     * Same exact Name match as findAll, limited to one row. There is no ORDER BY, so which of
     * several same-named rows is returned is not fixed by the query.
     */
    private Medicine findOne(final Medication medication, final String name, final String tableName) {
        long start = System.nanoTime();
        final Cursor cursor = database.query(tableName, null, "Name=?", new String[]{name}, null, null, null, "1");
        Medicine medicine = null;
        if (cursor.moveToFirst()) {
            medicine = readMedicine(cursor, medication);
        }
        cursor.close();
        BiReporter.sendTiming("medicine_dao_find_one", start);
        return medicine;
    }

    /**
     * Writes each measurement as an object with date in epoch milliseconds, amount and dose_form.
     * For example, one intake gives [{"date":1000,"amount":2.0,"dose_form":"tablet"}].
     * measurements and each date and dosage must be non-null.
     */
    public static String serializeIntakeHistory(Measurements measurements) {
        final JSONArray jsonArray = new JSONArray();
        for (Measurement measurement : measurements.getMeasurements()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("date", measurement.getDate().getTime());
                jsonObject.put("amount", measurement.getDosage().getAmount());
                jsonObject.put("dose_form", measurement.getDosage().getForm());
                jsonArray.put(jsonObject);
            } catch (JSONException exc) {
                BiReporter.sendErrorWithThrowable("medicine_dao_serialize", "intake_history", exc);
            }
        }
        return jsonArray.toString();
    }

    /**
     * Reverses serializeIntakeHistory. A null column gives empty Measurements rather than null.
     */
    public static Measurements deserializeIntakeHistory(final String intakeHistory) {
        final ArrayList<Measurement> measurements = new ArrayList<>();
        if (intakeHistory != null) {
            try {
                final JSONArray jsonArray = new JSONArray(intakeHistory);
                for (int i = 0; i < jsonArray.length(); i++) {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // optString is used so that a missing dose_form does not throw, while date and
                    // amount are required and raise a JSONException when absent.
                    measurements.add(new Measurement(new Date(jsonObject.getLong("date")), new Dose(jsonObject.getDouble("amount"), jsonObject.optString("dose_form"))));
                }
            } catch (JSONException exc) {
                BiReporter.sendErrorWithThrowable("medicine_dao_deserialize", "intake_history", exc);
            }
        }
        return new Measurements(measurements);
    }

    /**
     * getDates must be non-null and each date non-null, because getTime is called on every
     * element.
     */
    private static String serializeExpirationDates(final Medicine medicine) {
        final JSONArray jsonArray = new JSONArray();
        final List<Date> dates = medicine.getDates();
        for (Date date : dates) {
            jsonArray.put(date.getTime());
        }
        return jsonArray.toString();
    }

    /**
     * Writes the ids from getPrescriptionIds as a JSON int array, e.g. [3,7], which
     * parsePrescriptionIds reads back. Every element must be non-null, because intValue() is
     * called on it.
     */
    private static String serializePrescriptionIds(final Medicine medicine) {
        final JSONArray jsonArray = new JSONArray();
        final List<Integer> prescriptionIds = medicine.getPrescriptionIds();
        for (Integer id : prescriptionIds) {
            jsonArray.put(id.intValue());
        }
        return jsonArray.toString();
    }

    /**
     * Rewrites every stored column of the row whose Id equals medicine.getId(). An id with no row
     * changes nothing and raises no error.
     */
    private void update(final Medicine medicine, final String tableName) {
        long start = System.nanoTime();
        final ContentValues medValues = toContentValues(medicine);
        database.update(tableName, medValues, "Id=" + medicine.getId(), null);
        AppUtils.markBackupChanged(MedicineApp.getAppContext());
        BiReporter.sendTiming("medicine_dao_update", start);
    }

    /**
     * Keeps each dose but detaches it from the medicine. With doses [(5,d1),(7,d2)] and medicineId
     * 7 the list becomes [(5,d1),(null,d2)].
     */
    private void clearMedicineReference(final Schedule.ScheduleRule[] rules, final int medicineId) {
        for (final Schedule.ScheduleRule rule : rules) {
            // The size stays the same because each match is removed and re-added at the same
            // index, so the index loop neither skips nor repeats a dose.
            for (int i = 0; i < rule.getDoses().size(); i++) {
                final Schedule.ScheduledDose scheduledDose = rule.getDoses().get(i);
                // itemId is an Integer. The null check runs first because the == comparison with
                // an int unboxes it.
                if (scheduledDose.itemId != null && scheduledDose.itemId == medicineId) {
                    rule.getDoses().remove(i);
                    rule.getDoses().add(i, new Schedule.ScheduledDose(null, scheduledDose.dose));
                }
            }
        }
    }

    // Each case falls through so that all later migrations are applied as well.
    public static void upgrade(SQLiteDatabase db, final int oldVersion) {
        // All migration steps run in one transaction. An exception thrown by any statement skips
        // setTransactionSuccessful, so endTransaction rolls back every step.
        try {
            db.beginTransaction();
            // oldVersion picks the first step to apply. For example, 9 runs the blocks for 9, 10,
            // 11 and 12/13, while a value with no case runs nothing and commits an empty
            // transaction.
            switch (oldVersion) {
                // Version 1 had only UserMedicines_1, so this step creates its shopping list table
                // and adds the boxing and dosage columns to it.
                case 1:
                    db.execSQL("CREATE TABLE UserMedicines_1_ShoppingList ( Name TEXT, Category TEXT, ExpirationDate INTEGER, Notes TEXT, Storage TEXT, DosageForm TEXT, BoxingSize REAL, BoxingCount INTEGER, Balance REAL, Dosage REAL, PrescriptionRequired INTEGER, Id INTEGER PRIMARY KEY )");
                    db.execSQL("ALTER TABLE UserMedicines_1 ADD COLUMN BoxingSize REAL");
                    db.execSQL("ALTER TABLE UserMedicines_1 ADD COLUMN BoxingCount INTEGER");
                    db.execSQL("ALTER TABLE UserMedicines_1 ADD COLUMN Balance REAL");
                    db.execSQL("ALTER TABLE UserMedicines_1 ADD COLUMN Dosage REAL");
                // The new notification columns default to 1, so rows that already exist get the
                // value 1. The tables are then renamed to the Default prefix names.
                case 2:
                    db.execSQL("ALTER TABLE UserMedicines_1 ADD COLUMN NotificationShelfLife INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE UserMedicines_1 ADD COLUMN NotificationAmount INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE UserMedicines_1 ADD COLUMN PrescriptionId INTEGER DEFAULT NULL");

                    db.execSQL("ALTER TABLE " + "UserMedicines_1_ShoppingList" + " ADD COLUMN " + "NotificationShelfLife" + " INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE " + "UserMedicines_1_ShoppingList" + " ADD COLUMN " + "NotificationAmount" + " INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE " + "UserMedicines_1_ShoppingList" + " ADD COLUMN " + "PrescriptionId" + " INTEGER DEFAULT NULL");
                    db.execSQL("ALTER TABLE UserMedicines_1 RENAME TO " + medicinesTableName("Default"));
                    db.execSQL("ALTER TABLE UserMedicines_1_ShoppingList RENAME TO " + shoppingListTableName("Default"));
                // From here on the steps run for each prefix returned by KitDao.getAllPrefixes,
                // and apply each change to both tables of that prefix.
                case 3:
                case 4:
                case 5:
                case 6:
                    for (final String prefix : KitDao.getAllPrefixes(db)) {
                        db.execSQL("ALTER TABLE " + medicinesTableName(prefix) + " ADD COLUMN RemoteId INTEGER DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + shoppingListTableName(prefix) + " ADD COLUMN RemoteId INTEGER DEFAULT NULL");
                    }
                // Adds IntakeHistory, which deserializeIntakeHistory treats as empty while it is
                // still NULL.
                case 7:
                case 8: {
                    for (final String prefix : KitDao.getAllPrefixes(db)) {
                        db.execSQL("ALTER TABLE " + medicinesTableName(prefix) + " ADD COLUMN IntakeHistory TEXT DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + shoppingListTableName(prefix) + " ADD COLUMN IntakeHistory TEXT DEFAULT NULL");
                    }
                }
                // These columns are new for existing rows and start as NULL.
                case 9: {
                    for (final String prefix : KitDao.getAllPrefixes(db)) {
                        db.execSQL("ALTER TABLE " + medicinesTableName(prefix) + " ADD COLUMN NotificationShelfLifeDaysBefore INTEGER DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + medicinesTableName(prefix) + " ADD COLUMN LastBoxingOpenDate INTEGER DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + medicinesTableName(prefix) + " ADD COLUMN OpenedBoxingValidDays INTEGER DEFAULT NULL");

                        db.execSQL("ALTER TABLE " + shoppingListTableName(prefix) + " ADD COLUMN NotificationShelfLifeDaysBefore INTEGER DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + shoppingListTableName(prefix) + " ADD COLUMN LastBoxingOpenDate INTEGER DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + shoppingListTableName(prefix) + " ADD COLUMN OpenedBoxingValidDays INTEGER DEFAULT NULL");
                    }
                }
                // ExpirationDates starts as NULL, so readExpirationDates keeps using the old
                // ExpirationDate column until a row is rewritten.
                case 10: {
                    for (final String prefix : KitDao.getAllPrefixes(db)) {
                        db.execSQL("ALTER TABLE " + medicinesTableName(prefix) + " ADD COLUMN ExpirationDates TEXT DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + shoppingListTableName(prefix) + " ADD COLUMN ExpirationDates TEXT DEFAULT NULL");
                    }
                }
                // PrescriptionIds starts as NULL for the same fallback reason, with
                // readPrescriptionIds reading PrescriptionId instead.
                case 11: {
                    for (final String prefix : KitDao.getAllPrefixes(db)) {
                        db.execSQL("ALTER TABLE " + medicinesTableName(prefix) + " ADD COLUMN PrescriptionIds TEXT DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + shoppingListTableName(prefix) + " ADD COLUMN PrescriptionIds TEXT DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + medicinesTableName(prefix) + " ADD COLUMN Dose TEXT DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + shoppingListTableName(prefix) + " ADD COLUMN Dose TEXT DEFAULT NULL");
                    }
                }
                // StorageV2 starts as NULL, so readStorage uses the old Storage text until the row
                // is saved again. The purchase and storage columns are added as well.
                case 12:
                case 13: {
                    for (final String prefix : KitDao.getAllPrefixes(db)) {
                        db.execSQL("ALTER TABLE " + medicinesTableName(prefix) + " ADD COLUMN StorageV2 TEXT DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + shoppingListTableName(prefix) + " ADD COLUMN StorageV2 TEXT DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + medicinesTableName(prefix) + " ADD COLUMN ActiveDrugSubstance TEXT DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + shoppingListTableName(prefix) + " ADD COLUMN ActiveDrugSubstance TEXT DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + medicinesTableName(prefix) + " ADD COLUMN StorageTemperature INTEGER DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + shoppingListTableName(prefix) + " ADD COLUMN StorageTemperature INTEGER DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + medicinesTableName(prefix) + " ADD COLUMN Manufacturer TEXT DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + shoppingListTableName(prefix) + " ADD COLUMN Manufacturer TEXT DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + medicinesTableName(prefix) + " ADD COLUMN AcquireDate INTEGER DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + shoppingListTableName(prefix) + " ADD COLUMN AcquireDate INTEGER DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + medicinesTableName(prefix) + " ADD COLUMN AcquirePrice REAL DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + shoppingListTableName(prefix) + " ADD COLUMN AcquirePrice REAL DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + medicinesTableName(prefix) + " ADD COLUMN AcquirePlace TEXT DEFAULT NULL");
                        db.execSQL("ALTER TABLE " + shoppingListTableName(prefix) + " ADD COLUMN AcquirePlace TEXT DEFAULT NULL");
                    }
                }
            }
            // Reached only after every step for this oldVersion has run without throwing.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Picks the ORDER BY column in queryAll: ById sorts by Id and ByName sorts by Name.
     */
    public enum SortOrder {
        ById,
        ByName
    }
}
