/*
 * Keeps two tables per owner id in one SQLite database named Feedback: feedback that could not be
 * sent, and the chat history with the tag from the last sync. saveFeedback adds a row;
 * getPendingFeedbacks returns each row paired with its LocalId, so a caller can deleteFeedback it
 * after resending. The chat table holds one row with the whole conversation as a JSON array.
 * saveChatEntries reads that row, appends, clears the table and inserts the merged row, and both
 * chat getters read the first row. getInstance must run before getExistingInstance is used.
 */
package com.drabefen.polli.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackStore {
    private static FeedbackStore instance = null;

    private FeedbackStore(Context context, String ownerId) {
        // Table names are set before getWritableDatabase because the helper's onCreate and
        // onUpgrade read them; the owner id is concatenated into SQL as is.
        feedbackTable = "Feedbacks_" + ownerId;
        chatTable = "Chat_" + ownerId;
        helper = new FeedbackDbHelper(context.getApplicationContext());
        // Opening may create or upgrade the database on the calling thread. Tables are created
        // only at that point, so they exist for the owner id in use then.
        database = helper.getWritableDatabase();
    }

    /**
     * The first call's context and owner id win; later arguments are ignored.
     */
    public static FeedbackStore getInstance(Context context, String ownerId) {
        if (instance != null) {
            return instance;
        }
        instance = new FeedbackStore(context, ownerId);
        return instance;
    }

    public static FeedbackStore getExistingInstance() {
        return instance;
    }

    private void log(String message) {
        Log.i("com.drabefen.polli", String.format("[PollSQLiteHelper] %s", message));
    }

    public void saveChatEntries(ChatEntry[] entries, String tag) {
        // An empty batch returns before any write, so the stored tag also stays as it was.
        if (entries.length == 0) {
            return;
        }
        ChatEntry[] all = this.getChatEntries();
        // Stored entries keep their order and the new ones follow, e.g. 3 stored and 2 received
        // give a 5-entry array.
        ChatEntry[] newEntries = new ChatEntry[all.length + entries.length];
        System.arraycopy(all, 0, newEntries, 0, all.length);
        System.arraycopy(entries, 0, newEntries, all.length, entries.length);
        JSONArray entriesArrayJson = new JSONArray();
        for (ChatEntry entry :
                newEntries) {
            JSONObject entryJson = new JSONObject();
            try {
                entryJson.put("FromUser", entry.fromUser);
                entryJson.put("Text", entry.text);
                entriesArrayJson.put(entryJson);
            } catch (JSONException e) {
                log(e.getMessage());
            }
        }
        ContentValues values = new ContentValues();
        values.put("Tag", tag);
        values.put("Entries", entriesArrayJson.toString());

        // Clearing first keeps the table at one row, the row both chat getters read.
        this.clearChat();
        database.insert(chatTable, null, values);
    }

    public void clearChat() {
        database.delete(chatTable, null, null);
    }

    public void deleteFeedback(String localId) {
        // localId is the key string taken from a getPendingFeedbacks pair; an unknown id deletes
        // nothing and logs 0.
        int deletedRows = database.delete(feedbackTable,  "LocalId == ?", new String[] {localId});

        log("Feedback removed: " + deletedRows);
    }

    public ChatEntry[] getChatEntries() {
        Cursor c = database.rawQuery(String.format("SELECT * FROM %s", chatTable), null);
        ChatEntry[] result;
        // Only the first row is read. No row, or text that is not a valid entry array, yields an
        // empty array, never null.
        if (c.moveToNext()) {
            String entriesJsonString = c.getString(c.getColumnIndex("Entries"));
            try {
                JSONArray entriesJson = new JSONArray(entriesJsonString);
                result = new ChatEntry[entriesJson.length()];
                for (int i = 0; i < entriesJson.length(); i++) {
                    result[i] = new ChatEntry(
                            entriesJson.getJSONObject(i).getString("Text"),
                            entriesJson.getJSONObject(i).getBoolean("FromUser")
                    );
                }
            } catch (JSONException exception) {
                Log.w("com.drabefen.polli", "[FeedbackSQLiteHelper] Feedback deserialization error. " + exception.getMessage());
                result = new ChatEntry[0];
            }
        } else {
            result = new ChatEntry[0];
        }
        c.close();
        return result;
    }

    public String getChatTag() {
        Cursor c = database.rawQuery(String.format("SELECT * FROM %s", chatTable), null);
        String result = null;
        // Null when no chat has been stored yet.
        if (c.moveToNext()) {
            result = c.getString(c.getColumnIndex("Tag"));
        }
        c.close();
        return result;
    }

    public ArrayList<Pair<String, FeedbackPayload>> getPendingFeedbacks() {
        // Rows are ordered by their SQLite-assigned LocalId key, which is returned with each
        // payload.
        Cursor c = database.rawQuery(String.format("SELECT * FROM %s ORDER BY %s ASC", feedbackTable, "LocalId"), null);
        ArrayList<Pair<String, FeedbackPayload> > result = new ArrayList<>();
        while (c.moveToNext()) {
            String payloadString = c.getString(c.getColumnIndex("Data"));
            String rowId = c.getString(c.getColumnIndex("LocalId"));
            try {
                JSONObject payloadJson = new JSONObject(payloadString);
                FeedbackPayload payload = new FeedbackPayload(payloadJson);
                result.add(new Pair<>(rowId, payload));
            } catch (JSONException exception) {
                Log.w("com.drabefen.polli", "[FeedbackSQLiteHelper] Feedback deserialization error. " + exception.getMessage());
            }
        }
        c.close();
        return result;
    }

    public void saveFeedback(JSONObject feedback) {
        ContentValues values = new ContentValues();
        values.put("Data", feedback.toString());

        database.insert(feedbackTable, null, values);

        log("Feedback saved");
    }

    private class FeedbackDbHelper extends SQLiteOpenHelper {

        public static final int DATABASE_VERSION = 2;
        public static final String DATABASE_NAME= "Feedback";

        public FeedbackDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install at version 2 gets both tables here; onUpgrade covers version 1
            // databases, which lack the chat table.
            db.execSQL("CREATE TABLE " + feedbackTable + "( Data TEXT, LocalId INTEGER PRIMARY KEY)");
            db.execSQL("CREATE TABLE " + chatTable + "( Entries TEXT, Tag TEXT, LocalId INTEGER PRIMARY KEY)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                db.beginTransaction();
                // Version 1 had only the feedback table, so the chat table is added; the
                // transaction makes this step all or nothing.
                if (oldVersion == 1) {
                    db.execSQL("CREATE TABLE " + chatTable + "( Entries TEXT, Tag TEXT, LocalId INTEGER PRIMARY KEY)");
                }
                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }
        }
    }

    private String feedbackTable;
    private String chatTable;
    private FeedbackDbHelper helper;
    private SQLiteDatabase database;
}
