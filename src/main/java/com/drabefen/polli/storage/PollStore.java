/*
 * Stores polls for one owner id in the SQLite database Polli, one row per poll Version with its
 * answers and a Voted flag. saveAnswers and markVoted both use update, so they change only a row
 * whose Version already exists and never insert one.
 */
package com.drabefen.polli.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONObject;

public class PollStore {
    private static PollStore instance = null;

    private PollStore(Context context, String ownerId) {
        // Set before getWritableDatabase, because onCreate reads it to name the table.
        pollTable = "Polls_" + ownerId;
        helper = new PollDbHelper(context.getApplicationContext());
        database = helper.getWritableDatabase();
    }

    /**
     * ownerId goes into the table name. The first call's values win.
     */
    public static PollStore getInstance(Context context, String ownerId) {
        if (instance != null) {
            return instance;
        }
        instance = new PollStore(context, ownerId);
        return instance;
    }

    public static PollStore getExistingInstance() {
        return instance;
    }

    private void log(String message, String version) {
        Log.i("com.drabefen.polli", String.format("[PollSQLiteHelper][%s] %s", version, message));
    }

    public void saveAnswers(String version, JSONObject answers) {
        ContentValues values = new ContentValues();
        // Replaces any earlier answers for that version with this JSON text.
        values.put("Answers", answers.toString());

        database.update(pollTable, values, "Version == ?", new String[] {version});

        log("Stored answers for poll", version);
    }

    public void markVoted(String version) {
        ContentValues values = new ContentValues();
        // 1 marks the poll as voted; the column defaults to 0.
        values.put("Voted", 1);

        database.update(pollTable, values, "Version == ?", new String[] {version});

        log("Poll voted", version);
    }

    private class PollDbHelper extends SQLiteOpenHelper {

        public static final int DATABASE_VERSION = 1;
        public static final String DATABASE_NAME = "Polli";

        public PollDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + pollTable + "( Version TEXT PRIMARY KEY, Body TEXT, Voted INTEGER DEFAULT 0, Answers TEXT, PostponeDate INTEGER DEFAULT 0 )");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any schema version change drops the table, so stored polls, answers and voted flags
            // are lost.
            db.execSQL("DROP TABLE IF EXISTS " + pollTable);
            onCreate(db);
        }
    }

    private String pollTable;
    private PollDbHelper helper;
    private SQLiteDatabase database;
}
