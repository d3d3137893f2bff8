/*
 * Stores drug lists in one SQLite table per medicine database and reads them back as DrugInfo
 * objects. Each table is named from that database's integer id. createTables builds all four
 * tables on a new database, and upgradeTables adds the missing tables and columns to an older one.
 * An instance is bound to one table key. insertAll and deleteAll clear the shared cache entry for
 * that key, getAll fills it on its first read, and getById and getNationalIds always query the
 * table.
 */
package app.medicine.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.analytics.BiReporter;
import app.medication.DrugInfo;
import app.medication.MedicineDatabase;

import java.util.HashMap;

public class MedicineDatabaseDao {

    /**
     * This is static, so every instance with the same tableKey shares one entry. getAll hands out
     * the cached array itself, so a caller that writes into it changes what later getAll calls
     * return.
     */
    private static final HashMap<Integer, DrugInfo[]> cache = new HashMap<>();
    private int tableKey;
    private SQLiteDatabase db;

    public MedicineDatabaseDao(int tableKey, SQLiteDatabase db) {
        this.tableKey = tableKey;
        this.db = db;
    }

    /**
     * Each table gets the seven columns that readMedicine and insertAll use, with Id as the
     * integer primary key that getById and getNationalIds look up.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL(createTableSql(MedicineDatabase.international.getId()));
        db.execSQL(createTableSql(MedicineDatabase.russian.getId()));
        db.execSQL(createTableSql(MedicineDatabase.usa.getId()));
        db.execSQL(createTableSql(MedicineDatabase.ukraine.getId()));
    }

    private static String createTableSql(int databaseKey) {
        return "CREATE TABLE " + buildTableName(databaseKey) + "( Name TEXT, Category TEXT, DosageForm TEXT, NationalId TEXT, PrescriptionRequired INTEGER, Notes TEXT, Id INTEGER PRIMARY KEY )";
    }

    /**
     * Each value is read from the current cursor row by column name, so column order in the table
     * does not matter. Id is not read, so the returned DrugInfo has no row id in it.
     */
    private static DrugInfo readMedicine(Cursor cursor) {
        String name = CursorUtils.getString(cursor, "Name");
        String category = CursorUtils.getString(cursor, "Category");
        String dosageForm = CursorUtils.getString(cursor, "DosageForm");
        boolean prescriptionRequired = CursorUtils.getBoolean(cursor, "PrescriptionRequired");
        String notes = CursorUtils.getString(cursor, "Notes");
        String nationalId = CursorUtils.getString(cursor, "NationalId");

        return new DrugInfo(name, category, dosageForm, prescriptionRequired, notes, nationalId);
    }

    private String getTableName() {
        return buildTableName(tableKey);
    }

    /**
     * The second part is always 1, so key 3 gives MedicineDatabase_3_1. Table creation, upgrades
     * and instances all build their names here, so the names stay in step.
     */
    private static String buildTableName(int databaseKey) {
        return String.format("MedicineDatabase_%s_%s", databaseKey, 1);
    }

    /**
     * No case ends in a break, so an older schema runs every later step in order. From 1 to 3 the
     * usa table is created and NationalId is added, and then the 4 to 12 block creates the ukraine
     * table and adds PrescriptionRequired and Notes. From 13 on nothing changes. If any execSQL
     * throws, setTransactionSuccessful is skipped and endTransaction rolls every step back.
     */
    public static void upgradeTables(SQLiteDatabase db, int from) {
        try {
            db.beginTransaction();
            switch (from) {
                case 1:
                case 2:
                case 3:
                    // The usa table is created here without PrescriptionRequired and Notes,
                    // because the next block adds those columns to it along with the other two
                    // tables.
                    db.execSQL("CREATE TABLE " + buildTableName(MedicineDatabase.usa.getId()) + "( Name TEXT, Category TEXT, DosageForm TEXT, NationalId TEXT, Id INTEGER PRIMARY KEY )");
                    db.execSQL("ALTER TABLE " + buildTableName(MedicineDatabase.international.getId()) + " ADD COLUMN NationalId TEXT");
                    db.execSQL("ALTER TABLE " + buildTableName(MedicineDatabase.russian.getId()) + " ADD COLUMN NationalId TEXT");
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    db.execSQL("CREATE TABLE " + buildTableName(MedicineDatabase.ukraine.getId()) + "( Name TEXT, Category TEXT, DosageForm TEXT, NationalId TEXT, PrescriptionRequired INTEGER, Notes TEXT, Id INTEGER PRIMARY KEY )");
                    int[] databases = new int[]{MedicineDatabase.international.getId(), MedicineDatabase.russian.getId(), MedicineDatabase.usa.getId()};
                    for( int databaseKey : databases ) {
                        db.execSQL("ALTER TABLE " + buildTableName(databaseKey) + " ADD COLUMN PrescriptionRequired INTEGER");
                        db.execSQL("ALTER TABLE " + buildTableName(databaseKey) + " ADD COLUMN Notes TEXT");
                    }
                default:
                    break;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds a single multi-row INSERT, with one row of values per item in the same order as the
     * column list. Id is left out, so SQLite assigns it. items must hold at least one element,
     * because an empty array leaves no row list after VALUES.
     */
    public void insertAll(DrugInfo[] items) {
        long startTime = System.nanoTime();

        // The cache entry is dropped before the write, so the next getAll reads the table again
        // even if the insert fails.
        cache.remove(tableKey);

        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO ");
        builder.append(getTableName());
        builder.append("(");
        builder.append("Name");
        builder.append(",");
        builder.append("Category");
        builder.append(",");
        builder.append("DosageForm");
        builder.append(",");
        builder.append("PrescriptionRequired");
        builder.append(",");
        builder.append("Notes");
        builder.append(",");
        builder.append("NationalId");
        builder.append(")");
        builder.append("VALUES");
        for( int i = 0; i < items.length; i++ ) {
            DrugInfo item = items[i];
            if( i > 0 ) {
                builder.append(",");
            }

            builder.append("(");
            // sqlEscapeString wraps the text in single quotes and doubles any quote inside it, so
            // O'Brien is written as 'O''Brien'.
            builder.append(DatabaseUtils.sqlEscapeString(item.getName()));
            builder.append(",");
            builder.append(DatabaseUtils.sqlEscapeString(item.getCategory()));
            builder.append(",");
            builder.append(DatabaseUtils.sqlEscapeString(item.getDosageForm()));
            builder.append(",");
            builder.append(item.isPrescriptionRequired() ? 1 : 0);
            builder.append(",");
            // Notes and national id may be null, which is written as NULL.
            DatabaseUtils.appendValueToSql(builder, item.getNotes());
            builder.append(",");
            // getBarcode fills the NationalId column, which is the last name in the column list.
            DatabaseUtils.appendValueToSql(builder, item.getBarcode());
            builder.append(")");
        }
        db.execSQL(builder.toString());

        HashMap<String, Object> data = new HashMap<>();
        data.put("items_count", items.length);
        BiReporter.sendTimingWithData("medicine_database_dao_insert_many", "completed", startTime, data);
    }

    public void deleteAll() {
        long startTime = System.nanoTime();

        cache.remove(tableKey);

        // A null where clause makes delete remove every row, and the table itself stays in place.
        db.delete(getTableName(), null, null);
        BiReporter.sendTiming("medicine_database_dao_delete_all", startTime);
    }

    public DrugInfo getById(int id) {
        long startTime = System.nanoTime();

        // id is an int, so it goes into the SQL without quoting. For id 7 on key 3 the query is
        // SELECT * FROM MedicineDatabase_3_1 WHERE Id=7.
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", getTableName(), "Id", id), null);
        DrugInfo medicine = cursor.moveToFirst() ? readMedicine(cursor) : null;
        cursor.close();

        BiReporter.sendTiming("medicine_database_dao_get_by_id", startTime);
        return medicine;
    }

    /**
     * The cached array is returned when one exists, including an empty array cached from an empty
     * table. No timing is reported in that case.
     */
    public DrugInfo[] getAll() {
        if( cache.containsKey(tableKey) ) {
            return cache.get(tableKey);
        }

        long startTime = System.nanoTime();

        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s", getTableName()), null);
        DrugInfo medicines[];
        if( cursor.moveToFirst() ) {
            // The array is sized from getCount, and the cursor moves on once after each read, so
            // slot i holds row i in query order.
            int length = cursor.getCount();
            medicines = new DrugInfo[length];
            for( int i = 0; i < length; i++ ) {
                medicines[i] = readMedicine(cursor);
                cursor.moveToNext();
            }
        } else {
            medicines = new DrugInfo[0];
        }
        cursor.close();

        HashMap<String, Object> data = new HashMap<>();
        data.put("items_count", medicines.length);
        BiReporter.sendTimingWithData("medicine_database_dao_get_all", "completed", startTime, data);

        cache.put(tableKey, medicines);
        return medicines;
    }

    /**
     * Maps each row's Id to its NationalId. Id is the primary key, so no entry overwrites another.
     */
    public HashMap<Integer, String> getNationalIds() {
        long startTime = System.nanoTime();

        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s", getTableName()), null);
        HashMap<Integer, String> items = new HashMap<>();
        if( cursor.moveToFirst() ) {
            do {
                items.put(cursor.getInt(cursor.getColumnIndex("Id")), cursor.getString(cursor.getColumnIndex("NationalId")));
            } while( cursor.moveToNext() );
        }
        cursor.close();

        HashMap<String, Object> data = new HashMap<>();
        data.put("items_count", items.size());
        BiReporter.sendTimingWithData("medicine_database_dao_get_national_ids", "completed", startTime, data);

        return items;
    }
}
