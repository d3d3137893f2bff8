/*
 * Stores titled instruction texts in an SQLite table named from a shared database id. It reads
 * them back either as full title and content pairs or as id and title labels. createTables and
 * upgradeTables create only the table for SharedDatabase.russia. An instance is bound to one table
 * key and keeps no cache, so every read queries the table.
 */
package app.medicine.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.analytics.BiReporter;
import app.medication.NumberedLabel;
import app.medication.SharedDatabase;
import app.medication.TextPair;

import java.util.HashMap;

public class MedicineInstructionsDao {

    private int tableKey;
    private SQLiteDatabase db;

    public MedicineInstructionsDao(int tableKey, SQLiteDatabase db) {
        this.tableKey = tableKey;
        this.db = db;
    }

    public static void createTables(SQLiteDatabase db) {
        db.execSQL(createTableSql(SharedDatabase.russia.getId()));
    }

    private static String createTableSql(int databaseKey) {
        // Id is the integer primary key, and SQLite fills it in, because insertAll supplies only
        // Title and Content.
        return "CREATE TABLE " + buildTableName(databaseKey) + "( Title TEXT, Content TEXT, Id INTEGER PRIMARY KEY )";
    }

    private static TextPair readInstruction(Cursor cursor) {
        String title = CursorUtils.getString(cursor, "Title");
        String content = CursorUtils.getString(cursor, "Content");

        return new TextPair(title, content);
    }

    /**
     * getAllIds uses this reader, and its query selects only Id and Title, so this method must not
     * ask for any other column.
     */
    private static NumberedLabel readInstructionId(Cursor cursor) {
        int id = CursorUtils.getInt(cursor, "Id");
        String title = CursorUtils.getString(cursor, "Title");

        return new NumberedLabel(id, title);
    }

    private String getTableName() {
        return buildTableName(tableKey);
    }

    private static String buildTableName(int databaseKey) {
        // Key 2, for example, gives MedicineInstructions_2_1. Table creation, upgrades and
        // instances all build their names here.
        return String.format("MedicineInstructions_%s_%s", databaseKey, 1);
    }

    /**
     * From versions 1 to 5 the table is created. With no break, control then falls to case 6 and
     * default, which do nothing. If the create throws, endTransaction rolls it back.
     */
    public static void upgradeTables(SQLiteDatabase db, int from) {
        try {
            db.beginTransaction();
            switch( from ) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    db.execSQL("CREATE TABLE " + buildTableName(SharedDatabase.russia.getId()) + "( Title TEXT, Content TEXT, Id INTEGER PRIMARY KEY )");
                case 6:
                default:
                    break;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Appends the items as one multi-row INSERT without clearing the table first, so a caller that
     * wants to replace the contents must call deleteAll before this. The first value of each pair
     * becomes Title and the second becomes Content. At least one item is needed, because an empty
     * array leaves no rows after VALUES.
     */
    public void insertAll(TextPair[] items) {
        long startTime = System.nanoTime();

        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO ");
        builder.append(getTableName());
        builder.append("(");
        builder.append("Title");
        builder.append(",");
        builder.append("Content");
        builder.append(")");
        builder.append("VALUES");
        for( int i = 0; i < items.length; i++ ) {
            TextPair item = items[i];
            if( i > 0 ) {
                builder.append(",");
            }

            builder.append("(");
            builder.append(DatabaseUtils.sqlEscapeString(item.getFirst()));
            builder.append(",");
            builder.append(DatabaseUtils.sqlEscapeString(item.getSecond()));
            builder.append(")");
        }
        db.execSQL(builder.toString());

        HashMap<String, Object> data = new HashMap<>();
        data.put("items_count", items.length);
        BiReporter.sendTimingWithData("medicine_instructions_dao", "insert_many", startTime, data);
    }

    public void deleteAll() {
        long startTime = System.nanoTime();

        db.delete(getTableName(), null, null);

        BiReporter.sendTiming("medicine_instructions_dao_delete_all", startTime);
    }

    public TextPair getById(int id) {
        long startTime = System.nanoTime();

        // id is an int, so it goes into the SQL unquoted. The first matching row is read into a
        // pair, and the result is null when no row matches.
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", getTableName(), "Id", id), null);
        TextPair instruction = cursor.moveToFirst() ? readInstruction(cursor) : null;
        cursor.close();

        BiReporter.sendTiming("medicine_instructions_dao_get_by_id", startTime);
        return instruction;
    }

    public NumberedLabel[] getAllIds() {
        long startTime = System.nanoTime();

        // Only Id and Title are fetched, sorted by Title, for example SELECT Id,Title FROM
        // MedicineInstructions_2_1 ORDER BY Title.
        Cursor cursor = db.rawQuery(String.format("SELECT %s,%s FROM %s ORDER BY %s", "Id", "Title", getTableName(), "Title"), null);
        NumberedLabel labels[];
        if( cursor.moveToFirst() ) {
            // The array is filled in cursor order, so the labels keep the title sort. An empty
            // table gives a zero-length array, not null.
            int length = cursor.getCount();
            labels = new NumberedLabel[length];
            for( int i = 0; i < length; i++ ) {
                labels[i] = readInstructionId(cursor);
                cursor.moveToNext();
            }
        } else {
            labels = new NumberedLabel[0];
        }
        cursor.close();

        HashMap<String, Object> data = new HashMap<>();
        data.put("items_count", labels.length);
        BiReporter.sendTimingWithData("medicine_instructions_dao", "get_all_ids", startTime, data);
        return labels;
    }
}
