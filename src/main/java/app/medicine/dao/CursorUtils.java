/*
 * Static helpers that read typed values from the current row of a Cursor by column name, turning
 * SQL NULL into null or a caller default. They also drop a table without failing when it is
 * absent, and copy a JSONArray into a String array.
 */
package app.medicine.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class CursorUtils {
    /**
     * An SQLiteException whose message starts with "no such table" is swallowed, so dropping an
     * absent table does nothing; any other SQLiteException is rethrown.
     */
    public static void dropTable(SQLiteDatabase db, String prefix) {
        try {
            db.execSQL("DROP TABLE " + prefix);
        } catch (SQLiteException e) {
            if (!e.getMessage().startsWith("no such table")) {
                throw e;
            }
        }
    }

    /**
     * NULL reads as false, and so do 0 and negative values; only a positive integer is true.
     */
    public static boolean getBoolean(Cursor c, String column) {
        return !c.isNull(c.getColumnIndex(column)) && c.getInt(c.getColumnIndex(column)) > 0;
    }

    /**
     * A stored value of 0 or less gives null rather than the epoch: 0 gives null, 1000 gives one
     * second past the epoch.
     */
    public static Date getDate(Cursor c, String column) {
        long ms = getLong(c, column);
        if (ms > 0) {
            return new Date(ms);
        }
        return null;
    }

    /**
     * Boxed so that SQL NULL becomes null instead of 0.0.
     */
    public static Double getDouble(Cursor c, String column) {
        if (c.isNull(c.getColumnIndex(column))) {
            return null;
        }
        return c.getDouble(c.getColumnIndex(column));
    }

    /**
     * No NULL check here, unlike getIntOrDefault and getInteger.
     */
    public static int getInt(Cursor r, String name) {
        return r.getInt(r.getColumnIndex(name));
    }

    public static int getIntOrDefault(Cursor r, String name, int def) {
        if (r.isNull(r.getColumnIndex(name))) {
            return def;
        }
        return r.getInt(r.getColumnIndex(name));
    }

    public static Integer getInteger(Cursor r, String name) {
        if (r.isNull(r.getColumnIndex(name))) {
            return null;
        }
        return r.getInt(r.getColumnIndex(name));
    }

    public static long getLong(Cursor c, String column) {
        return c.getLong(c.getColumnIndex(column));
    }

    /**
     * Unlike the other getters, this also returns null when the cursor has no such column, because
     * getColumnIndex gives -1 for it.
     */
    public static String getString(Cursor r, String name) {
        if (r.getColumnIndex(name) < 0 || r.isNull(r.getColumnIndex(name))) {
            return null;
        }
        return r.getString(r.getColumnIndex(name));
    }

    public static String[] toStringArray(JSONArray jArray) throws JSONException {
        // Element i of the JSON array is copied to index i, so order is kept.
        String[] arrs = new String[jArray.length()];
        for (int i = 0; i < jArray.length(); i++) {
            arrs[i] = jArray.getString(i);
        }
        return arrs;
    }
}
