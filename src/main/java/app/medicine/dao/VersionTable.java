/*
 * Tracks a local and a remote version number for each pair of kit id and uuid, with one table for
 * instructions and one for the medicine database. Each table gets a static instance, and each
 * instance needs setDatabase before use. readVersion backs every query method, so a missing row
 * reads as -1 from getVersion, false from isOutdated and false from exists. insertVersion sets the
 * local version to -1, so a new entry counts as outdated until updateVersion stores a matching
 * local value.
 */
package app.medicine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.analytics.BiReporter;

public class VersionTable {
  public static VersionTable instructions =
      new VersionTable("MedicineInstructions");
  public static VersionTable medicineDatabase =
      new VersionTable("MedicineDatabase");

  private final String tableName;
  private SQLiteDatabase database;

  public VersionTable(String forUuid) {
    // For example, "MedicineDatabase" gives the table DatabaseList_MedicineInstructions_1's
    // sibling DatabaseList_MedicineDatabase_1.
    this.tableName = "DatabaseList" + "_" + forUuid + "_1";
  }

  public static void createTables(SQLiteDatabase database) {
    database.execSQL(createTableSql(instructions.tableName));
    database.execSQL(createTableSql(medicineDatabase.tableName));
  }

  /**
   * For example, kitId 3 and uuid "abc" give the row Id "abc_3".
   */
  private String key(int kitId, String uuid) {
    return String.format("%s_%s", uuid, kitId);
  }

  private static String createTableSql(String tableName) {
    return "CREATE TABLE " + tableName + "( " + "LocalVersion" + " TEXT, " + "RemoteVersion"
        + " TEXT, " + "Id" + " TEXT PRIMARY KEY )";
  }

  private VersionPair readVersion(int kitId, String uuid) {
    long time = System.nanoTime();

    Cursor cursor = database.rawQuery(
        String.format("SELECT * FROM %s WHERE %s=%s", tableName, "Id",
            DatabaseUtils.sqlEscapeString(key(kitId, uuid))), null);

    VersionPair result = null;

    // The version columns are declared TEXT but read with getInt, which converts the stored text;
    // only the first match is used because Id is the primary key.
    if (cursor.moveToFirst()) {
      result = new VersionPair(
          cursor.getInt(cursor.getColumnIndex("LocalVersion")),
          cursor.getInt(cursor.getColumnIndex("RemoteVersion")));
    }

    cursor.close();

    BiReporter.sendTiming("kit_local_database_list_get_version", time);

    return result;
  }

  /**
   * Versions 1 to 3 drop DatabaseList_1 and recreate it empty, so their stored versions are lost.
   * Versions 4 and 5 keep their rows by renaming the existing table. Both paths create the
   * instructions table, and it all runs in one transaction.
   */
  public static void upgrade(SQLiteDatabase db, int oldVersion) {
    try {
      db.beginTransaction();
      switch (oldVersion) {
      case 1:
      case 2:
      case 3:
        db.execSQL("DROP TABLE DatabaseList_1");
        db.execSQL("CREATE TABLE DatabaseList_1 ( LocalVersion TEXT, RemoteVersion TEXT, Id TEXT PRIMARY KEY )");
        db.execSQL("CREATE TABLE DatabaseList_MedicineInstructions_1 ( LocalVersion TEXT, RemoteVersion TEXT, Id TEXT PRIMARY KEY )");
        db.execSQL(String.format("ALTER TABLE %s RENAME TO %s;", "DatabaseList_1",
            "DatabaseList_" + "MedicineDatabase" + "_1"));
        break;
      case 4:
      case 5:
        db.execSQL("CREATE TABLE DatabaseList_MedicineInstructions_1 ( LocalVersion TEXT, RemoteVersion TEXT, Id TEXT PRIMARY KEY )");
        db.execSQL(String.format("ALTER TABLE %s RENAME TO %s;", "DatabaseList_1",
            "DatabaseList_" + "MedicineDatabase" + "_1"));
      default:
        break;
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public void insertVersion(int kitId, String uuid, int version) {
    long time = System.nanoTime();

    ContentValues values = new ContentValues();
    values.put("Id", key(kitId, uuid));
    // -1 marks that no local copy exists yet, so isOutdated reports true for the new row.
    values.put("LocalVersion", -1);
    values.put("RemoteVersion", version);

    database.insert(tableName, null, values);

    BiReporter.sendTiming("kit_local_database_list_insert", time);
  }

  public int getVersion(int kitId, String uuid, boolean fromLocal) {
    int result = -1;
    VersionPair pair = readVersion(kitId, uuid);
    if (pair != null) {
      result = fromLocal ? pair.local : pair.remote;
    }
    return result;
  }

  public void setDatabase(SQLiteDatabase database) {
    this.database = database;
  }

  public boolean isOutdated(int kitId, String uuid) {
    VersionPair pair = readVersion(kitId, uuid);
    if (pair == null) {
      return false;
    }

    return pair.local != pair.remote;
  }

  public boolean exists(int kitId, String uuid) {
    return readVersion(kitId, uuid) != null;
  }

  public void updateVersion(int kitId, String uuid, boolean isLocal, int version) {
    long time = System.nanoTime();

    ContentValues values = new ContentValues();
    // Only the chosen column changes; the other version in the row is kept.
    String field = isLocal ? "LocalVersion" : "RemoteVersion";
    values.put(field, version);

    database.update(tableName, values, String.format("%s=%s", "Id",
        DatabaseUtils.sqlEscapeString(key(kitId, uuid))), null);

    BiReporter.sendTiming("kit_local_database_list_update_version", time);
  }

  private class VersionPair {
    public final int local;
    public final int remote;

    private VersionPair(int local, int remote) {
      this.local = local;
      this.remote = remote;
    }
  }
}
