/*
 * Downloads a medicine reference database from the content service and installs it into local
 * tables. downloadDatabase reads the locally stored version and fetches that version either as one
 * JSON object or as a JsonReader stream. The body goes to an AsyncTask that clears the database's
 * rows, inserts DrugInfo rows in batches, builds the scanner index from their national ids and
 * then records the version. Progress reaches the caller as Triplets of message, position and
 * total, and the result arrives through TaskCallback.onError, with null on success; a failed
 * install clears the rows again. updateVersion separately fetches the latest remote version number
 * and stores it in the version table.
 */
package com.drabefen.medicinechest.clients;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import app.analytics.BiReporter;
import app.analytics.CanceledException;
import app.analytics.TaskCallback;
import app.core.MedicineApp;
import app.medicine.dao.MedicineDatabaseDao;
import app.medicine.dao.ScannerIndexDao;
import app.medicine.dao.VersionTable;
import app.medication.DrugInfo;
import app.medication.MedicineDatabase;

import app.core.content.ContentClient;
import drabefen.core.util.Callback;
import drabefen.core.util.Triplet;

import com.drabefen.medicinechest.R;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicineDatabaseClient {

    /**
     * Rows per insertAll call; progress is published once per batch.
     */
    private static final int BATCH_SIZE = 100;
    // Total is unknown while streaming.
    private static final int MAX_PROGRESS = -1;
    /**
     * Keys both the request paths and the version-table entries.
     */
    private static final String SCHEMA_V2 = "v2";

    private final ContentClient client;
    private final Context context;

    public MedicineDatabaseClient(Context context)
    {
        // Kept for resolving the progress message string inside the install tasks.
        this.context = context;
        this.client = new ContentClient(
                context, ContentClient.defaultBaseUrl,
                "YOUR_CONTENT_APP_ID",
                MedicineApp.getAppVersion(), -1, "example.medicine_chest");
    }

    /**
     * Deletes every row of the drug and scanner-index tables for this database id; it is used
     * before an install and again after a failed one.
     */
    private void clearDatabase(MedicineDatabase database)
    {
        MedicineDatabaseDao medicineDatabase = new MedicineDatabaseDao(database.getId(), MedicineApp.getDatabase());
        ScannerIndexDao indexDatabase = new ScannerIndexDao(database.getId(), MedicineApp.getDatabase());

        medicineDatabase.deleteAll();
        indexDatabase.deleteAll();
    }

    /**
     * Builds, but does not start, the install task for a fully downloaded JSON body; the caller
     * runs execute(). The existing rows are cleared here, on the thread that creates the task, and
     * not when the task runs.
     */
    @SuppressLint("StaticFieldLeak")
    private AsyncTask<Void, Triplet, Throwable> createInstallTask(final long start,
                                                                  final MedicineDatabase database,
                                                                  final int version,
                                                                  final JSONObject json,
                                                                  final TaskCallback callback,
                                                                  final Callback<Triplet> onProgress)
    {
        final MedicineDatabaseDao medicineDatabase = new MedicineDatabaseDao(database.getId(), MedicineApp.getDatabase());
        final ScannerIndexDao indexDatabase = new ScannerIndexDao(database.getId(), MedicineApp.getDatabase());
        final VersionTable table = MedicineApp.getMedicineTable();

        // Clear database before installing a new one.
        clearDatabase(database);

        return new AsyncTask<Void, Triplet, Throwable>()
        {
            @Override
            protected Throwable doInBackground(Void... voids)
            {
                // Resolved once and reused by every progress Triplet.
                final String message = context.getString(
                        R.string.shared_database_download_dialog_message_installing);
                Throwable error = null;

                // Measures only the background phase, while start dates from the download request.
                long installStart = System.nanoTime();
                // Stays 0 when the content array is missing, and that 0 goes into the report.
                int itemsCount = 0;
                try
                {
                    JSONArray array = json.getJSONArray("content");
                    publishProgress(new Triplet(message, 0, array.length()));
                    itemsCount = array.length();

                    // One buffer is refilled for each batch, so slots from the previous batch
                    // remain until they are overwritten.
                    DrugInfo[] buffer = new DrugInfo[BATCH_SIZE];
                    int count = 0;
                    while (count < itemsCount)
                    {
                        int i;
                        // name, dosage_form and national_id are required and throw JSONException
                        // when absent; category and notes default to empty, and
                        // prescription_required defaults to false.
                        for (i = 0; i < BATCH_SIZE && (count + i) < itemsCount; i++)
                        {
                            JSONObject object = array.getJSONObject(count + i);

                            buffer[i] = new DrugInfo(
                                    object.getString("name"),
                                    object.optString("category", ""),
                                    object.getString("dosage_form"),
                                    object.optBoolean("prescription_required", false),
                                    object.optString("notes", ""),
                                    object.getJSONArray("national_id").toString());
                        }

                        // A short last batch is trimmed so insertAll never sees leftovers from the
                        // batch before. With 250 items, the third pass fills 50 slots and the
                        // buffer shrinks to 50.
                        if (i != BATCH_SIZE)
                            buffer = Arrays.copyOfRange(buffer, 0, i);

                        medicineDatabase.insertAll(buffer);
                        // count grows by the items of this batch. With 250 items, progress reads
                        // 100, 200 and then 250 of 250, and the loop ends.
                        count += i;
                        publishProgress(new Triplet(message, count, itemsCount));

                        // Cancellation is checked after each committed batch. The
                        // CanceledException is caught below like any other error, so onPostExecute
                        // clears the rows already inserted.
                        if (callback.isCancelled()) throw new CanceledException();
                    }

                    // index items
                    final HashMap<Integer, String> map = medicineDatabase.getNationalIds();
                    // The index phase starts progress over at 0, with the number of national-id
                    // entries as the total.
                    publishProgress(new Triplet(message, 0, map.size()));
                    // Progress from insertMany arrives on the worker thread and is forwarded
                    // through publishProgress, so the caller's callback runs on the main thread.
                    indexDatabase.insertMany(map, new ScannerIndexDao.ProgressCallback<Integer>() {
                        @Override
                        public void onProgress(Integer progress) {
                            publishProgress(new Triplet(message, progress, map.size()));
                        }
                    });

                    // Reached only after both rows and index are written, so any throw before it
                    // skips this version write.
                    table.updateVersion(database.getId(), SCHEMA_V2, true, version);
                } catch (Throwable e)
                {
                    // Catching Throwable also turns Errors into a returned result instead of
                    // letting them escape the worker.
                    error = e;
                }

                HashMap<String, Object> rawParams = new HashMap<>();
                rawParams.put("stream_mode", false);
                rawParams.put("items_count", itemsCount);
                // Sent whether or not the install failed; the item count here is the full array
                // length read before inserting.
                BiReporter.sendTimingWithErrorData("medicine_database_client_installation",
                        "background_task_finished", installStart, rawParams, error);

                return error;
            }

            @Override
            protected void onProgressUpdate(Triplet... values)
            {
                // Update progress.
                onProgress.onResult(values[0]);
            }

            // Runs on the main thread; the callback gets the error through onError either way,
            // with null meaning success.
            @Override
            protected void onPostExecute(Throwable error)
            {
                // Timed from start, so this covers download and install together.
                BiReporter.sendTiming("medicine_database_client_download", start);

                // Clear database if installation resulted in an error.
                if (error != null) clearDatabase(database);

                // return result.
                callback.onError(error);
            }
        };
    }

    /**
     * Same steps as createInstallTask, but items are read from the JsonReader one at a time, so
     * the whole body is never held as a JSONObject. The total is unknown, so progress reports
     * MAX_PROGRESS as the total. Rows are cleared when the task is created here too.
     */
    @SuppressLint("StaticFieldLeak")
    private AsyncTask<Void, Triplet, Throwable> createStreamInstallTask(final long start,
                                                                  final MedicineDatabase database,
                                                                  final int version,
                                                                  final JsonReader reader,
                                                                  final TaskCallback callback,
                                                                  final Callback<Triplet> onProgress)
    {
        final MedicineDatabaseDao medicineDatabase = new MedicineDatabaseDao(database.getId(), MedicineApp.getDatabase());
        final ScannerIndexDao indexDatabase = new ScannerIndexDao(database.getId(), MedicineApp.getDatabase());
        final VersionTable table = MedicineApp.getMedicineTable();

        // Clear database before installing a new one.
        clearDatabase(database);

        return new AsyncTask<Void, Triplet, Throwable>()
        {
            @Override
            protected Throwable doInBackground(Void... voids)
            {
                final String message = context.getString(
                        R.string.shared_database_download_dialog_message_installing);
                Throwable error = null;
                long installStart = System.nanoTime();
                int itemsCount = 0;

                try {
                    // The body must be a JSON object, and only its content key is processed.
                    reader.beginObject();

                    while(reader.hasNext()) {
                        switch (reader.nextName())
                        {
                            case "content":
                                publishProgress(new Triplet(message, 0, MAX_PROGRESS));
                                DrugInfo[] buffer = new DrugInfo[BATCH_SIZE];

                                reader.beginArray();
                                while(reader.hasNext())
                                {
                                    int i;
                                    for (i = 0; i < BATCH_SIZE && reader.hasNext(); i++)
                                    {
                                        // Fields absent from an item keep these defaults, so
                                        // unlike the non-stream task no field is required.
                                        String name = "", category = "", dosageForm = "", notes = "";
                                        String nationalIds = "";
                                        boolean requiresPrescription = false;

                                        reader.beginObject();
                                        while(reader.hasNext())
                                        {
                                            switch (reader.nextName())
                                            {
                                                case "name":
                                                    name = reader.nextString();
                                                    break;
                                                case "category":
                                                    category = reader.nextString();
                                                    break;
                                                case "dosage_form":
                                                    dosageForm = reader.nextString();
                                                    break;
                                                case "prescription_required":
                                                    requiresPrescription = reader.nextBoolean();
                                                    break;
                                                case "notes":
                                                    notes = reader.nextString();
                                                    break;
                                                case "national_id":
                                                    // parse array
                                                    reader.beginArray();
                                                    // The ids are rebuilt into a JSONArray and stored as
                                                    // its string, the same form the non-stream task
                                                    // stores. nextString also accepts numeric ids, which
                                                    // then end up as quoted strings.
                                                    JSONArray array = new JSONArray();

                                                    while (reader.hasNext())
                                                        array.put(reader.nextString());

                                                    reader.endArray();
                                                    nationalIds = array.toString();
                                                    break;
                                                default:
                                                    reader.skipValue();
                                            }
                                        }
                                        reader.endObject();

                                        buffer[i] = new DrugInfo(name, category, dosageForm, requiresPrescription,
                                                notes, nationalIds);
                                        // Counts the items parsed so far and doubles as the
                                        // progress position.
                                        itemsCount++;
                                    }

                                    // Same trimming of a short last batch as in createInstallTask.
                                    if (i != BATCH_SIZE)
                                        buffer = Arrays.copyOfRange(buffer, 0, i);

                                    medicineDatabase.insertAll(buffer);
                                    publishProgress(new Triplet(message, itemsCount, MAX_PROGRESS));
                                    // Cancellation between batches, handled as in
                                    // createInstallTask.
                                    if (callback.isCancelled()) throw new CanceledException();
                                }
                                reader.endArray();

                                // index items
                                final HashMap<Integer, String> map = medicineDatabase.getNationalIds();
                                publishProgress(new Triplet(message, 0, map.size()));
                                indexDatabase.insertMany(map, new ScannerIndexDao.ProgressCallback<Integer>() {
                                    @Override
                                    public void onProgress(Integer progress) {
                                        publishProgress(new Triplet(message, progress, map.size()));
                                    }
                                });

                                // The version is written only from inside the content case, so an
                                // empty top-level object inserts nothing, records no version and
                                // still returns a null error.
                                table.updateVersion(database.getId(), SCHEMA_V2, true, version);
                                break;
                        }
                    }

                    reader.endObject();
                } catch (Throwable e) {
                    error = e;
                    Log.e("example.medicine_chest", "Error during json stream processing", e);
                }

                HashMap<String, Object> rawParams = new HashMap<>();
                rawParams.put("stream_mode", true);
                // Here the count is the number of items actually parsed before success or failure.
                rawParams.put("items_count", itemsCount);
                BiReporter.sendTimingWithErrorData("medicine_database_client_installation_stream",
                        "background_task_finished", installStart, rawParams, error);

                return error;
            }

            @Override
            protected void onProgressUpdate(Triplet... values)
            {
                // Update progress.
                onProgress.onResult(values[0]);
            }

            @Override
            protected void onPostExecute(Throwable error)
            {
                BiReporter.sendTiming("medicine_database_client_download", start);

                // Clear database if installation resulted in an error.
                if (error != null) clearDatabase(database);

                // return result.
                callback.onError(error);
            }
        };
    }

    /**
     * Entry point for a full download. It reads the local version, requests
     * medicine_database/v2/<source name>/<version> either as a stream or as one JSON object, and
     * on a body starts the matching install task. With version 3, the path ends in /3.
     */
    public void downloadDatabase(final MedicineDatabase database, final TaskCallback onFinished,
                                 final Callback<Triplet> onProgress, final boolean streamMode)
    {
        // get version for this medicine base.
        final long start = System.nanoTime();
        // Reads the entry with the false flag, the same one updateVersion writes.
        final int version = MedicineApp.getMedicineTable().getVersion(database.getId(), SCHEMA_V2, false);

        final HashMap<String, Object> rawParams = new HashMap<>();
        rawParams.put("database_id", database.getId());
        rawParams.put("stream_mode", streamMode);

        // If a stream mode is enabled
        if (streamMode)
        {
            client.getStream(String.format("medicine_database/%s/%s/%s", SCHEMA_V2, database.getSourceName(), version),
                    new ContentClient.ResponseHandler<JsonReader>() {
                        @Override
                        public void onResponse(JsonReader body, Exception error) {
                            // The response is reported even on failure.
                            BiReporter.sendTimingWithErrorData("medicine_database_client_download_response",
                                    "response_received",
                                    start, rawParams, error);

                            // Without a body the install task is never created, so the existing
                            // tables are not cleared and the error goes straight to onFinished.
                            if (body != null)
                                createStreamInstallTask(start, database, version, body, onFinished, onProgress)
                                        .execute();
                            else onFinished.onError(error);
                        }
                    });
        } else
        {
            client.getJson(String.format("medicine_database/%s/%s/%s", SCHEMA_V2, database.getSourceName(), version),
                    new ContentClient.ResponseHandler<JSONObject>() {
                @Override
                public void onResponse(JSONObject body, Exception error) {
                    BiReporter.sendTimingWithErrorData("medicine_database_client_download_response",
                            "response_received",
                            start, rawParams, error);

                    // Same handling as in the stream branch.
                    if (body != null)
                        createInstallTask(start, database, version, body, onFinished, onProgress)
                                .execute();
                    else onFinished.onError(error);
                }
            });
        }
    }

    /**
     * Fetches medicine_database/v2/<source name>, reads its integer version and stores it locally.
     * The callback receives null on success, or else the request or parse error.
     */
    public void updateVersion(final MedicineDatabase database, final Callback<Throwable> callback)
    {
        final long start = System.nanoTime();
        final VersionTable table = MedicineApp.getMedicineTable();
        // Read before the request; 0 or below means there is no entry yet.
        final int localVersion = table.getVersion(database.getId(), SCHEMA_V2, false);
        client.getJson(String.format("medicine_database/%s/%s", SCHEMA_V2, database.getSourceName()), new ContentClient.ResponseHandler<JSONObject>() {
            @Override
            public void onResponse(JSONObject body, Exception error) {
                BiReporter.sendTiming("medicine_database_client_update_version_response", start);

                if (body != null)
                {
                    try {
                        int version = body.getInt("version");

                        // Example: localVersion 0 and remote 7 insert a new entry with 7, while
                        // localVersion 5 and remote 7 update the entry to 7.
                        if (localVersion <= 0) table.insertVersion(database.getId(), SCHEMA_V2, version);
                        else table.updateVersion(database.getId(), SCHEMA_V2, false, version);
                        // A parsed version clears any error passed alongside the body.
                        error = null;
                    } catch (JSONException e) {
                        // Thrown when the body has no integer version; nothing is stored then.
                        error = e;
                    }
                }

                BiReporter.sendTimingWithError("medicine_database_client_update_version", "finished",
                        start, error);
                callback.onResult(error);
            }
        });
    }
}
