/*
 * Keeps each medication's prescriptions in its own SQLite table, named from the medication's brand
 * plus _Prescriptions, and maps the rows to Package objects. Image references are read from either
 * an older plain path list or a newer list of path and remote id objects, and writes always use
 * the newer form. Every write marks the backup as changed, and deletions look up the row first so
 * its image files can be removed. setDatabase must be called before any instance method, since it
 * is the only place db is assigned.
 */
package app.medicine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.core.MedicineApp;
import app.medication.Medication;
import app.medication.Package;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescriptionDao {

    private SQLiteDatabase db;

    public static void createTables(SQLiteDatabase db, String prefix) {
        db.execSQL(createTableSql(prefix));
    }

    /**
     * The image paths live only in the row, so this must run before the row is deleted. A file
     * that fails to delete is skipped without notice, and so is a missing or unreadable row.
     */
    private void deleteImages(Medication medication, int id) {
        Package prescription = getById(medication, id);
        if (prescription == null) return;
        for( Package.PackageItem item : prescription.getItems() ) {
            String path = MedicineApp.getSettings().getFilePath(item.name, false);
            new File(path).delete();
        }
    }

    /**
     * Reads the newer format, a JSON array of objects with path and remote_id. optInt gives -1 for
     * a missing remote_id, which then becomes null, so a stored -1 also reads as null. A missing
     * path throws JSONException to the caller.
     */
    private static Collection<Package.PackageItem> parseImageRefs(String serialized) throws JSONException {
        JSONArray images = new JSONArray(serialized);
        Collection<Package.PackageItem> items = new ArrayList<>(images.length());
        for( int i = 0; i < images.length(); i++ ) {
            JSONObject refJson = images.getJSONObject(i);
            Integer remoteId = refJson.optInt("remote_id", -1);
            if( remoteId == -1 ) {
                remoteId = null;
            }

            items.add(new Package.PackageItem(MedicineApp.getSettings().getFileName(refJson.getString("path")), remoteId));
        }

        return items;
    }

    private static String createTableSql(String prefix) {
        return "CREATE TABLE " + getTableName(prefix) + "( Name TEXT, Content TEXT, RemoteId INTEGER, ImagePaths TEXT, Images TEXT, Id INTEGER PRIMARY KEY )";
    }

    /**
     * A non-empty ImagePaths wins over Images, so a row switches to the newer format only after
     * toContentValues has written ImagePaths as empty. With neither column set, the package gets
     * an empty list. Malformed JSON in either column throws to the caller.
     */
    private static Package readPrescription(Medication medication, Cursor cursor) throws JSONException {
        int id = CursorUtils.getInt(cursor, "Id");
        String name = CursorUtils.getString(cursor, "Name");
        String descr = CursorUtils.getString(cursor, "Content");
        Integer remoteId = CursorUtils.getInteger(cursor, "RemoteId");
        String serializedImages = CursorUtils.getString(cursor, "ImagePaths");
        String serializedImageRefs = CursorUtils.getString(cursor, "Images");

        Collection<Package.PackageItem> imageRefs;
        if( serializedImages != null && serializedImages.length() > 0 ) { // Old format
            String[] images = CursorUtils.toStringArray(new JSONArray(serializedImages));
            imageRefs = new ArrayList<>(images.length);
            for( int i = 0; i < images.length; i++ ) {
                imageRefs.add(new Package.PackageItem(MedicineApp.getSettings().getFileName(images[i]), null));
            }
        } else if( serializedImageRefs != null && serializedImageRefs.length() > 0 ) { // New format
            imageRefs = parseImageRefs(serializedImageRefs);
        } else {
            imageRefs = new ArrayList<>();
        }

        // The medication id is taken from the argument, because the table has no column for it.
        return new Package(id, medication.getId(), remoteId, name, descr, imageRefs);
    }

    /**
     * A prefix of Default gives Default_Prescriptions. Instances pass medication.getBrand() as the
     * prefix.
     */
    public static String getTableName(String prefix) {
        return prefix + "_Prescriptions";
    }

    /**
     * If serializing throws, neither image column is put. An insert then leaves both columns null,
     * and the row reads back with no images. An update leaves the stored image columns as they
     * were.
     */
    private static ContentValues toContentValues(Package prescription) {
        ContentValues values = new ContentValues();
        values.put("Name", prescription.getName());
        values.put("Content", prescription.getDescription());
        values.put("RemoteId", prescription.getRemoteId());

        try {
            values.put("Images", serializeImageRefs(prescription.getItems()));
            values.put("ImagePaths", "");
        } catch( JSONException e ) {
            Log.e("example.medicine_chest", "Can't save prescription images", e);
            BiReporter.sendErrorWithThrowable("json", "prescriptions_dao_save_images", e);
        }
        return values;
    }

    private static String serializeImageRefs(Collection<Package.PackageItem> imageRefs) throws JSONException {
        JSONArray images = new JSONArray();
        for( Package.PackageItem item : imageRefs ) {
            JSONObject imageJson = new JSONObject();
            imageJson.put("path", item.name);
            // A null remoteId leaves remote_id out, and parseImageRefs reads that back as null.
            imageJson.put("remote_id", item.remoteId);

            images.put(imageJson);
        }
        return images.toString();
    }

    /**
     * No case ends in a break, so each older version runs every later step. From 1 or 2 the
     * Default table is created, and from 3 or 4 ImagePaths is added to it. From 5 or 6, RemoteId
     * and Images are added to the table of every prefix that KitDao.getAllPrefixes returns. All
     * steps roll back together if any of them throws.
     */
    public static void upgradeTables(SQLiteDatabase db, int from) {
        try {
            db.beginTransaction();
            switch( from ) {
                case 1:
                case 2:
                    db.execSQL("CREATE TABLE " + getTableName("Default") + "( Name TEXT, Content TEXT, Id INTEGER PRIMARY KEY )");
                case 3:
                case 4:
                    db.execSQL("ALTER TABLE " + getTableName("Default") + " ADD COLUMN ImagePaths TEXT");
                case 5:
                case 6:
                    for( String prefix : KitDao.getAllPrefixes(db) ) {
                        db.execSQL("ALTER TABLE " + getTableName(prefix) + " ADD COLUMN RemoteId INTEGER");
                        db.execSQL("ALTER TABLE " + getTableName(prefix) + " ADD COLUMN Images TEXT");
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
     * Id is not in the values, so SQLite assigns a new one. The result is that row id, or -1 when
     * SQLiteDatabase.insert fails.
     */
    public long insert(Medication medication, Package prescription) {
        long startTime = System.nanoTime();

        ContentValues values = toContentValues(prescription);
        long row = db.insert(getTableName(medication.getBrand()), null, values);
        AppUtils.markBackupChanged(MedicineApp.getAppContext());

        BiReporter.sendTiming("prescription_dao_insert", startTime);

        return row;
    }

    public void deleteOne(Medication medication, int id) {
        long startTime = System.nanoTime();

        deleteImages(medication, id);
        // Id is an int, so the where clause needs no quoting, for example Id=12.
        db.delete(getTableName(medication.getBrand()), String.format("%s=%s", "Id", id), null);
        AppUtils.markBackupChanged(MedicineApp.getAppContext());

        BiReporter.sendTiming("prescription_dao_delete_one", startTime);
    }

    /**
     * Each deleteImages call runs its own getById query while this cursor is still open on the
     * same table. The table is dropped only after every row's images are handled.
     */
    public void dropTable(Medication medication) {
        long startTime = System.nanoTime();

        Cursor cursor = db.rawQuery(String.format("SELECT %s FROM %s", "Id", getTableName(medication.getBrand())), null);
        if( cursor.moveToFirst() ) {
            do {
                deleteImages(medication, CursorUtils.getInt(cursor, "Id"));
            } while( cursor.moveToNext() );
        }
        cursor.close();
        CursorUtils.dropTable(db, getTableName(medication.getBrand()));
        AppUtils.markBackupChanged(MedicineApp.getAppContext());

        BiReporter.sendTiming("prescription_dao_drop", startTime);
    }

    /**
     * A row whose image JSON cannot be parsed also yields null. The JSONException goes to the
     * timing report instead of being thrown.
     */
    public Package getById(Medication medication, int id) {
        long startTime = System.nanoTime();

        Package prescription;
        JSONException error = null;
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", getTableName(medication.getBrand()), "Id", id), null);
        try {
            prescription = cursor.moveToFirst() ? readPrescription(medication, cursor) : null;
        } catch( JSONException e ) {
            prescription = null;
            error = e;
        }
        cursor.close();

        BiReporter.sendTimingWithError("prescription_dao_get", "completed", startTime, error);
        return prescription;
    }

    /**
     * There is one slot per row, in query order. A row with unreadable JSON leaves a null slot, so
     * callers must expect nulls in the array. Only the last such error reaches the report.
     */
    public Package[] getAll(Medication medication) {
        long startTime = System.nanoTime();

        Package prescriptions[];
        JSONException error = null;
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s", getTableName(medication.getBrand())), null);
        if( cursor.moveToFirst() ) {
            int length = cursor.getCount();
            prescriptions = new Package[length];
            for( int i = 0; i < length; i++ ) {
                try {
                    prescriptions[i] = readPrescription(medication, cursor);
                    cursor.moveToNext();
                } catch( JSONException e ) {
                    // The unreadable row stays null; the cursor still moves on to the next one.
                    error = e;
                    cursor.moveToNext();
                }
            }
        } else {
            prescriptions = new Package[0];
        }
        cursor.close();

        HashMap<String, Object> data = new HashMap<>();
        data.put("items_count", prescriptions.length);
        BiReporter.sendTimingWithErrorData("prescription_dao_get_all", "completed", startTime, data, error);
        return prescriptions;
    }

    public void setDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Unlike insert, the Id column is set from the package, so the row is stored under that id
     * instead of a new one.
     */
    protected void restore(Medication medication, Package prescription) {
        long startTime = System.nanoTime();

        ContentValues values = toContentValues(prescription);
        values.put("Id", prescription.getId());
        db.insert(getTableName(medication.getBrand()), null, values);
        AppUtils.markBackupChanged(MedicineApp.getAppContext());

        BiReporter.sendTiming("prescription_dao_restore", startTime);
    }

    /**
     * The row is matched by the package's id, and Name, Content, RemoteId and the image columns
     * are rewritten. When no row has that id, nothing changes.
     */
    public void update(Medication medication, Package prescription) {
        long startTime = System.nanoTime();

        ContentValues values = toContentValues(prescription);
        db.update(getTableName(medication.getBrand()), values, "Id=" + prescription.getId(), null);
        AppUtils.markBackupChanged(MedicineApp.getAppContext());

        BiReporter.sendTiming("prescription_dao_update", startTime);
    }

}
