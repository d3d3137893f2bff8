/*
 * Keeps one row per medicine kit in the UserKits_1 table and turns rows into Medication objects
 * and back. The set-valued fields are stored as JSON array strings. Each kit also owns a group of
 * tables named by its TablesPrefix; creating a kit builds those tables, and deleting one drops
 * them through the app's table objects. Reads and kit creation hold a shared static lock.
 * setDatabase must be called before any instance method, and getCurrent creates a "Default" kit
 * when none can be read.
 */
package app.medicine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.core.MedicineApp;
import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.analytics.DialogUtils;
import app.medication.Medication;
import app.medication.MedicineStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.lang3.StringUtils;

public class KitDao {
  private static final String TAG = "example.medicine_chest";

  /**
   * Static, so the static getAllPrefixes and every instance wait on the same monitor.
   */
  private static final Object lock = new Object();

  private SQLiteDatabase db;

  /**
   * Returns the new rowid, or -1 if the insert fails; because Id is INTEGER PRIMARY KEY it is a
   * rowid alias, so the rowid is also the kit's Id.
   */
  private long insertKit(Medication kit) {
    long time = System.nanoTime();
    ContentValues values = toContentValues(kit);

    long result = db.insert("UserKits_1", null, values);

    BiReporter.sendTiming("kit_dao_insert", time);

    return result;
  }

  /**
   * The brand "Default" becomes the TablesPrefix, matching the value that upgrade gives to rows
   * that existed before the TablesPrefix column was added.
   */
  private Medication insertDefaultKit() {
    synchronized (lock) {
      Medication kit = new Medication(-1, "Default", "Default", null,
          new HashSet<MedicineStorage>(),
          new HashSet<String>(),
          new HashSet<String>(),
          new HashSet<String>(),
          new HashSet<String>(),
          new HashSet<String>(),
          new HashSet<String>()
          );

      int id = (int)insertKit(kit);
      // The result is rebuilt so that it carries the Id that insertKit assigned in place of the -1
      // placeholder.
      Medication result = new Medication(id, kit.getName(), kit.getBrand(), null,
          new HashSet<MedicineStorage>(kit.getComponents()),
          new HashSet<String>(kit.getTags()),
          new HashSet<String>(kit.getCategories()),
          new HashSet<String>(kit.getRoutes()),
          new HashSet<String>(kit.getAllergies()),
          new HashSet<String>(kit.getConflicts()),
          new HashSet<String>(kit.getInteractions())
          );

      createKitTables(result.getBrand());

      return result;
    }
  }

  public static void createTable(SQLiteDatabase db) {
    db.execSQL(createTableSql());
  }

  private void createKitTables(String prefix) {
    MedicineDao.createTables(db, prefix);
    PrescriptionDao.createTables(db, prefix);
    IntakeReminderDao.createTable(db, prefix);
    IntakeHistoryDao.createTable(db, prefix);
  }

  /**
   * The V2 form, an array of JSON objects, is preferred when present, and entries that
   * MedicineStorageDao.fromJson returns as null are dropped. Otherwise V1, an array of plain
   * strings, becomes sites with a null second field. When both are null the set is empty.
   */
  private static HashSet<MedicineStorage> parseStorageSites(String stringV1, String stringV2)
      throws JSONException {
    HashSet<MedicineStorage> result = new HashSet<MedicineStorage>();
    if (stringV2 != null) {
      JSONArray array = new JSONArray(stringV2);
      for (int i = 0; i < array.length(); i++) {
        MedicineStorage site = MedicineStorageDao.fromJson(array.getJSONObject(i));
        if (site != null) {
          result.add(site);
        }
      }
    } else if (stringV1 != null) {
      JSONArray array = new JSONArray(stringV1);
      for (int i = 0; i < array.length(); i++) {
        result.add(new MedicineStorage(array.getString(i), null));
      }
    }
    return result;
  }

  /**
   * A null or empty column gives an empty set rather than a parse error; duplicate strings in the
   * array collapse into one entry.
   */
  private static HashSet<String> readStringSet(Cursor cursor, String fieldName)
      throws JSONException {
    String stringTags = CursorUtils.getString(cursor, fieldName);
    if (StringUtils.isEmpty(stringTags)) {
      return new HashSet<String>();
    }
    JSONArray array = new JSONArray(stringTags);
    HashSet<String> result = new HashSet<String>();
    for (int i = 0; i < array.length(); i++) {
      result.add(array.getString(i));
    }
    return result;
  }

  public static String[] getAllPrefixes(SQLiteDatabase db) {
    synchronized (lock) {
      long time = System.nanoTime();
      Cursor cursor = db.rawQuery(
          String.format("SELECT %s FROM %s", "TablesPrefix", "UserKits_1"), null);
      // The array is sized from the row count before iterating, so every slot is filled once per
      // row.
      String[] result = new String[cursor.getCount()];
      int i = 0;
      while (cursor.moveToNext()) {
        result[i++] = CursorUtils.getString(cursor, "TablesPrefix");
      }
      cursor.close();

      BiReporter.sendTiming("kit_dao_get_all_prefixes", time);

      return result;
    }
  }

  private static String createTableSql() {
    return "CREATE TABLE UserKits_1( " + "Name TEXT, " + "UserStorageSitesV2 TEXT, "
        + "TablesPrefix TEXT, " + "UserMedicines TEXT, " + "UserActiveDrugSubstances TEXT, "
        + "UserAcquirePlaces TEXT, " + "UserCategories TEXT, " + "UserDosageForms TEXT, "
        + "UserDoseForms TEXT, " + "SyncRoot TEXT, "
        + "Id INTEGER PRIMARY KEY )";
  }

  /**
   * The column-to-field mapping here must mirror toContentValues, for example UserMedicines to
   * tags and UserCategories to allergies; otherwise a kit changes fields after a save and reload.
   */
  private static Medication readKit(Cursor cursor) throws JSONException {
    int id = CursorUtils.getInt(cursor, "Id");
    String name = CursorUtils.getString(cursor, "Name");
    String prefix = CursorUtils.getString(cursor, "TablesPrefix");

    String userStorageV1 = CursorUtils.getString(cursor, "UserStorageSites");
    String userStorageV2 = CursorUtils.getString(cursor, "UserStorageSitesV2");

    String syncRoot = CursorUtils.getString(cursor, "SyncRoot");

    HashSet<MedicineStorage> components = parseStorageSites(userStorageV1, userStorageV2);
    HashSet<String> tags = readStringSet(cursor, "UserMedicines");
    HashSet<String> categories = readStringSet(cursor, "UserActiveDrugSubstances");
    HashSet<String> routes = readStringSet(cursor, "UserAcquirePlaces");
    HashSet<String> allergies = readStringSet(cursor, "UserCategories");
    HashSet<String> conflicts = readStringSet(cursor, "UserDosageForms");
    HashSet<String> interactions = readStringSet(cursor, "UserDoseForms");

    return new Medication(id, name, prefix, syncRoot, components, tags, categories,
        routes, allergies, conflicts, interactions);
  }

  /**
   * Brand is stored as TablesPrefix and form as SyncRoot. Storage sites are always written in the
   * V2 object form, so a kit read from V1 data is converted on its next save.
   */
  private static ContentValues toContentValues(Medication kit) {
    ContentValues result = new ContentValues();
    result.put("Name", kit.getName());
    result.put("TablesPrefix", kit.getBrand());
    result.put("SyncRoot", kit.getForm());

    JSONArray storageArray = new JSONArray();
    for (MedicineStorage site : kit.getComponents()) {
      JSONObject object = MedicineStorageDao.toJson(site);
      if (object != null) {
        storageArray.put(object);
      }
    }

    result.put("UserStorageSitesV2", storageArray.toString());

    putStringSet(result, "UserMedicines", kit.getTags());
    putStringSet(result, "UserActiveDrugSubstances", kit.getCategories());
    putStringSet(result, "UserAcquirePlaces", kit.getRoutes());

    putStringSet(result, "UserCategories", kit.getAllergies());
    putStringSet(result, "UserDosageForms", kit.getConflicts());
    putStringSet(result, "UserDoseForms", kit.getInteractions());

    return result;
  }

  private static void putStringSet(ContentValues target, String key, Collection<String> values) {
    JSONArray array = new JSONArray();
    for (String v : values) {
      array.put(v);
    }
    target.put(key, array.toString());
  }

  /**
   * Runs in a single transaction, so either every column for the step is added or none is. For
   * example, oldVersion 5 adds SyncRoot and UserDoseForms, then the three columns under case
   * 12/13, and stops at the break; versions above 13 add nothing.
   */
  public static void upgrade(SQLiteDatabase db, int oldVersion) {
    try {
      db.beginTransaction();
      // Cases fall through so that an old schema receives every later column.
      switch (oldVersion) {
      case 1:
      case 2:
        db.execSQL("ALTER TABLE UserKits_1 ADD COLUMN " + "TablesPrefix" + " TEXT DEFAULT "
            + "'Default'");
      case 3:
      case 4:
      case 5:
      case 6:
        db.execSQL("ALTER TABLE UserKits_1 ADD COLUMN " + "SyncRoot" + " TEXT DEFAULT NULL");
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
        db.execSQL("ALTER TABLE UserKits_1 ADD COLUMN " + "UserDoseForms" + " TEXT DEFAULT NULL");
      case 12:
      case 13:
        db.execSQL("ALTER TABLE UserKits_1 ADD COLUMN " + "UserStorageSitesV2" + " TEXT DEFAULT "
            + "NULL");
        db.execSQL("ALTER TABLE UserKits_1 ADD COLUMN " + "UserActiveDrugSubstances"
            + " TEXT DEFAULT NULL");
        db.execSQL("ALTER TABLE UserKits_1 ADD COLUMN " + "UserAcquirePlaces" + " TEXT "
            + "DEFAULT NULL");
        break;
      default:
        break;
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * The kit is inserted with an empty prefix first, because the prefix is built from the Id the
   * insert returns. For example, Id 7 gives "KitPrefix_7"; the tables are then created and the row
   * is updated with that prefix.
   */
  public Medication createKit(String requestedName) {
    synchronized (lock) {
      Medication kit = new Medication(-1, requestedName, "", null,
          new HashSet<MedicineStorage>(),
          new HashSet<String>(),
          new HashSet<String>(),
          new HashSet<String>(),
          new HashSet<String>(),
          new HashSet<String>(),
          new HashSet<String>()
          );

      int id = (int)insertKit(kit);
      String prefix = "KitPrefix_" + id;
      Medication result = new Medication(id, requestedName, prefix, null,
          new HashSet<MedicineStorage>(),
          new HashSet<String>(),
          new HashSet<String>(),
          new HashSet<String>(),
          new HashSet<String>(),
          new HashSet<String>(),
          new HashSet<String>()
          );

      createKitTables(result.getBrand());
      updateKit(result);

      return result;
    }
  }

  /**
   * Clears the sync manager's state for the current sync account before it removes every kit row.
   */
  public void deleteAll() {
    long time = System.nanoTime();
    MedicineApp.getSyncManager(
        DialogUtils.getSyncUserAccount(MedicineApp.getAppContext())).clearAll();
    db.execSQL("DELETE FROM UserKits_1");
    BiReporter.sendTiming("kit_dao_drop", time);
  }

  /**
   * The kit's tables are dropped before its row is deleted. The sync root is cleared only when the
   * kit has a form, which toContentValues stores as SyncRoot.
   */
  public void deleteKit(Medication kit) {
    long time = System.nanoTime();
    evictKit(kit);
    db.delete("UserKits_1", "Id" + "=" + kit.getId(), null);
    if (kit.hasForm()) {
      MedicineApp.getSyncManager(
          DialogUtils.getSyncUserAccount(MedicineApp.getAppContext())).clearSyncRoot(kit.getForm());
    }

    AppUtils.markBackupChanged(MedicineApp.getAppContext());
    BiReporter.sendTiming("kit_dao_delete", time);
  }

  /**
   * Drops the kit's medicine, shopping list, note, reminder and dosage tables through the app-wide
   * table objects; the UserKits_1 row is left in place.
   */
  public void evictKit(Medication kit) {
    MedicineApp.getIntakeTable().medicines.dropTable(kit);
    MedicineApp.getIntakeTable().shoppingList.dropTable(kit);

    MedicineApp.getNoteTable().dropTable(kit);
    MedicineApp.getReminderTable().dropTable(kit);
    MedicineApp.getDosageTable().drop(kit);
  }

  public Medication[] getAll() {
    synchronized (lock) {
      long time = System.nanoTime();
      Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s", "UserKits_1"), null);
      ArrayList<Medication> results = new ArrayList<Medication>();
      JSONException error = null;
      // A row whose JSON fails to parse is logged and skipped, so the returned array can be
      // shorter than the row count; only the last error is reported.
      while (cursor.moveToNext()) {
        try {
          results.add(readKit(cursor));
        } catch (JSONException e) {
          error = e;
          Log.e(TAG, "Can't load kit", e);
        }
      }

      cursor.close();

      BiReporter.sendTimingWithError("kit_dao_get_all", "completed", time, error);

      return results.toArray(new Medication[results.size()]);
    }
  }

  public Medication getCurrent() {
    synchronized (lock) {
      long time = System.nanoTime();
      Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s", "UserKits_1"), null);
      Medication result = null;
      JSONException error = null;
      // The query has no ORDER BY, so the kit is whichever row SQLite returns last.
      if (cursor.moveToLast()) {
        try {
          result = readKit(cursor);
        } catch (JSONException e) {
          error = e;
          Log.e(TAG, "Can't load kit", e);
        }
      }
      cursor.close();
      // Reached when the table is empty or the last row fails to parse; in both cases a new
      // Default kit row and its tables are created.
      if (result == null) {
        result = insertDefaultKit();
      }

      BiReporter.sendTimingWithError("kit_dao_get_current", "completed", time, error);

      return result;
    }
  }

  public Medication getById(int id) {
    synchronized (lock) {
      long time = System.nanoTime();
      // The id is an int formatted straight into the SQL, while getBySyncRoot quotes its string
      // value with sqlEscapeString.
      Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s",
          "UserKits_1", "Id", id), null);
      Medication result = null;
      JSONException error = null;
      if (cursor.moveToFirst()) {
        try {
          result = readKit(cursor);
        } catch (JSONException e) {
          Log.e(TAG, "Can't load kit", e);
          error = e;
        }
      }
      cursor.close();

      BiReporter.sendTimingWithError("kit_dao_get", "completed", time, error);

      return result;
    }
  }

  public Medication getBySyncRoot(String syncRoot) {
    synchronized (lock) {
      long time = System.nanoTime();
      Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s",
          "UserKits_1", "SyncRoot", DatabaseUtils.sqlEscapeString(syncRoot)), null);
      Medication result = null;
      JSONException error = null;
      if (cursor.moveToFirst()) {
        try {
          result = readKit(cursor);
        } catch (JSONException e) {
          Log.e(TAG, "Can't load kit", e);
          error = e;
        }
      }
      cursor.close();

      BiReporter.sendTimingWithError("kit_dao_get_sync_root", "completed", time, error);

      return result;
    }
  }

  public void setDatabase(SQLiteDatabase db) {
    this.db = db;
  }

  /**
   * The kit's own Id is written explicitly, so the restored row keeps the Id that its tables and
   * references expect. The current kit is not reloaded and the backup is not marked changed,
   * unlike in updateKit.
   */
  public void restoreKit(Medication kit) {
    long time = System.nanoTime();
    ContentValues values = toContentValues(kit);
    values.put("Id", kit.getId());

    db.insert("UserKits_1", null, values);
    createKitTables(kit.getBrand());

    BiReporter.sendTiming("kit_dao_restore", time);
  }

  public void updateKit(Medication kit) {
    long time = System.nanoTime();
    ContentValues values = toContentValues(kit);

    db.update("UserKits_1", values, "Id" + "=" + kit.getId(), null);

    // Reloads the app's current kit after the write so that in-memory state matches the updated
    // row.
    MedicineApp.loadCurrentKit();

    AppUtils.markBackupChanged(MedicineApp.getAppContext());

    BiReporter.sendTiming("kit_dao_update", time);
  }
}
