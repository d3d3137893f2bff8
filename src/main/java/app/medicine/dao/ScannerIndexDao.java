/*
 * Keeps, for each medicine database, a table that maps national product codes to medicine ids and
 * answers lookups against it. Static methods create the four tables, or add the ones missing when
 * upgrading from an older schema, and each instance is bound to one table by its index. insertMany
 * parses each medicine's JSON list of codes and groups them into batches of at most 500 rows. Each
 * batch goes to insertBatch as a single INSERT statement, findMedicineId reads one row by code,
 * and deleteAll empties the table.
 */
package app.medicine.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import app.analytics.BiReporter;
import app.medication.MedicineDatabase;

public class ScannerIndexDao {

    /**
     * Receives the number of map entries examined so far: once with 0 before work starts, then
     * again before each batch that the 500-row threshold flushes.
     */
    public static interface ProgressCallback<T> {
        void onProgress(T id);
    }

    private SQLiteDatabase database;
    /**
     * Database id used to form this instance's table name, ScannerIndex_<id>.
     */
    private int tableIndex;
    /**
     * Lookup cache consulted before the table. Nothing ever fills it; it is set to null after
     * every write or delete.
     */
    private HashMap<String, Integer> nationalIdCache;

    public ScannerIndexDao(int table, SQLiteDatabase database) {
        this.tableIndex = table;
        this.database = database;
    }

    /**
     * Writes all codes in one multi-row INSERT. Returns early when no code is pending, because a
     * bare VALUES clause is invalid SQL. NationalId is the primary key, so a code already stored or
     * repeated in the batch makes execSQL throw.
     */
    private void insertBatch(HashMap<Integer, String[]> items) {
        if (items.size() == 0) return;

        String script;

        long started = System.nanoTime();

        // Cleared before writing so that no cached mapping can outlive the new rows.
        this.nationalIdCache = null;

        // For example, {7: ["a","b"]} produces INSERT INTO
        // ScannerIndex_N(NationalId,MedicineId)VALUES('a',7),('b',7). sqlEscapeString quotes each
        // code and doubles any embedded single quotes.
        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO ");
        builder.append(tableName());
        builder.append("(");
        builder.append("NationalId");
        builder.append(",");
        builder.append("MedicineId");
        builder.append(")VALUES");

        int count = 0;

        for (Map.Entry<Integer, String[]> entry : items.entrySet()) {

            int medicineId = entry.getKey();
            String[] nationalIds = entry.getValue();

            for (int i = 0; i < nationalIds.length; i++) {
                count += 1;
                builder.append("(");
                builder.append(DatabaseUtils.sqlEscapeString(nationalIds[i]));
                builder.append(",");
                builder.append(medicineId);
                builder.append("),");
            }
        }

        // Entries with empty code lists add no rows.
        if (count == 0) return;

        //Remove last character (comma)
        builder.deleteCharAt(builder.length() - 1);

        script = builder.toString();
        this.database.execSQL(script);

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("items_count", count);
        BiReporter.sendTimingWithData("scanner_index_dao_insert_batch", "completed", started, data);
    }

    /**
     * Creates all four tables outside any transaction. The statements have no IF NOT EXISTS, so
     * this must run only while none of these tables exist.
     */
    public static void createTables(SQLiteDatabase database) {
        String script1 = buildCreateTableSql(MedicineDatabase.international.getId());
        String script2 = buildCreateTableSql(MedicineDatabase.russian.getId());
        String script3 = buildCreateTableSql(MedicineDatabase.usa.getId());
        String script4 = buildCreateTableSql(MedicineDatabase.ukraine.getId());

        database.execSQL(script1);
        database.execSQL(script2);
        database.execSQL(script3);
        database.execSQL(script4);
    }

    /**
     * Yields "CREATE TABLE ScannerIndex_<id>( MedicineId INTEGER, NationalId TEXT PRIMARY KEY )",
     * the same schema that the upgrade path builds inline.
     */
    private static String buildCreateTableSql(int dbIndex) {
        return new StringBuilder()
                .append("CREATE")
                .append(" ").append("TABLE")
                .append(" ").append(tableNameFor(dbIndex)).append("(")
                .append(" ").append("MedicineId").append(" ").append("INTEGER")
                .append(",")
                .append(" ").append("NationalId").append(" ").append("TEXT").append(" ").append("PRIMARY").append(" ").append("KEY")
                .append(" ").append(")")
                .toString();
    }

    private String tableName() {
        return tableNameFor(this.tableIndex);
    }

    private static String tableNameFor(int dbIndex) {
        return String.format("ScannerIndex_%s", dbIndex);
    }

    /**
     * Runs in one transaction: if any CREATE throws, setTransactionSuccessful is skipped and
     * endTransaction rolls back every table made in this call. Versions 1 to 3 get the usa,
     * russian and international tables and then the ukraine one, while 4 to 12 get only ukraine.
     * Any other value creates nothing but still commits.
     */
    public static void upgradeTables(SQLiteDatabase database, int from) {

        try {
            database.beginTransaction();
            switch (from) {
                case 1:
                case 2:
                case 3:
                    int[] dbIndex = {
                            MedicineDatabase.usa.getId(),
                            MedicineDatabase.russian.getId(),
                            MedicineDatabase.international.getId()
                    };
                    for (int s : dbIndex) {
                        String script = new StringBuilder()
                                .append("CREATE")
                                .append(" ").append("TABLE")
                                .append(" ").append(tableNameFor(s)).append("(")
                                .append(" ").append("MedicineId").append(" ").append("INTEGER")
                                .append(",")
                                .append(" ").append("NationalId").append(" ").append("TEXT").append(" ").append("PRIMARY").append(" ").append("KEY")
                                .append(" ").append(")")
                                .toString();
                        database.execSQL(script);
                    }
                    // Falls through: older versions also need the tables added later

                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    String script = new StringBuilder()
                            .append("CREATE")
                            .append(" ").append("TABLE")
                            .append(" ").append(tableNameFor(MedicineDatabase.ukraine.getId())).append("(")
                            .append(" ").append("MedicineId").append(" ").append("INTEGER")
                            .append(",")
                            .append(" ").append("NationalId").append(" ").append("TEXT").append(" ").append("PRIMARY").append(" ").append("KEY")
                            .append(" ").append(")")
                            .toString();
                    database.execSQL(script);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Each map value is a JSON array of code strings for the medicine id in its key. Null or empty
     * values are skipped. An entry whose JSON fails to parse is also skipped and its exception
     * kept, but only the last one is reported with the final timing.
     */
    public void insertMany(HashMap<Integer, String> items, ProgressCallback<Integer> callback) {
        HashMap<Integer, String[]> pendingBatch;

        JSONException cause = null;

        int rows = 0;
        int count = 0;

        long started = System.nanoTime();

        callback.onProgress(rows);

        pendingBatch = new HashMap<Integer, String[]>();

        for (Map.Entry<Integer, String> entry : items.entrySet()) {
            // Counts every entry visited, skipped ones included, so progress reflects position in
            // the map rather than rows written.
            rows += 1;

            if (entry.getValue() == null || "".equals(entry.getValue())) {
                continue;
            }

            try {
                JSONArray array = new JSONArray(entry.getValue());
                String[] nationalCodes = CursorUtils.toStringArray(array);

                // Flushes what is pending before it would reach 500: with 450 codes pending and 60
                // arriving, the 450 are written first and the 60 start a new batch with count 60.
                if (count + nationalCodes.length >= 500) {
                    callback.onProgress(rows);
                    insertBatch(pendingBatch);
                    count = 0;
                    pendingBatch = new HashMap<Integer, String[]>();
                }

                // A list of 500 or more codes is written on its own in chunks, so 1200 codes give
                // inserts of 500, 500 and 200, each with the same medicine id. The pending batch
                // is already empty here, because the check above flushed it.
                if (nationalCodes.length >= 500) {

                    count = 0;

                    int offset = 0;
                    String[] batch = new String[500];

                    while (offset != nationalCodes.length) {
                        int length = Math.min((nationalCodes.length - offset), 500);
                        // The full-size array is reused between chunks, which works because
                        // insertBatch has built its SQL before the next copy overwrites it. Only
                        // the final short chunk gets a smaller array, so no stale slots are
                        // inserted.
                        if (length != 500) {
                            batch = new String[length];
                        }
                        System.arraycopy(nationalCodes, offset, batch, 0, batch.length);

                        pendingBatch.put(entry.getKey(), batch);
                        insertBatch(pendingBatch);
                        pendingBatch = new HashMap<Integer, String[]>();
                        offset = offset + length;
                    }
                } else {
                    pendingBatch.put(entry.getKey(), nationalCodes);
                    count += nationalCodes.length;
                }

            } catch (JSONException e) {
                cause = e;
            }
        }

        // Flush the last partial batch
        insertBatch(pendingBatch);

        HashMap<String, Object> errorData = new HashMap<String, Object>();
        // Reports the number of map entries, not the number of codes inserted.
        errorData.put("items_count", items.size());
        BiReporter.sendTimingWithErrorData("scanner_index_dao_insert_many", "completed", started, errorData, cause);
    }

    public void deleteAll() {
        long started = System.nanoTime();
        this.nationalIdCache = null;
        // Removes rows only; the table itself stays for later inserts.
        this.database.delete(tableName(), null, null);
        BiReporter.sendTiming("scanner_index_dao_delete_all", started);
    }

    public Integer findMedicineId(String nationalId) {

        if (this.nationalIdCache != null) {
            return this.nationalIdCache.get(nationalId);
        }

        long started = System.nanoTime();
        // The code is quoted with sqlEscapeString before it is spliced into the query, and since
        // NationalId is the primary key, at most one row matches.
        Cursor cursor = this.database.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", tableName(), "NationalId", DatabaseUtils.sqlEscapeString(nationalId)), null);

        Integer identifier = null;

        // An empty cursor leaves identifier null, which is what callers get for an unknown code.
        if (cursor.moveToFirst()) {
            identifier = cursor.getInt(cursor.getColumnIndex("MedicineId"));
        }
        cursor.close();
        BiReporter.sendTiming("scanner_index_dao_get_national_id", started);
        return identifier;
    }
}
