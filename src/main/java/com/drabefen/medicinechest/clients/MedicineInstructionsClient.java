/*
 * Downloads medicine instructions for a local database page by page and stores them, and
 * separately refreshes the stored instruction version. startDownload clears existing rows and
 * calls fetchChunk from index 0. fetchChunk requests one page and hands the JSON stream to a
 * background task that parses title/content pairs and inserts them in batches. When the task ends,
 * it requests the next page from where this one stopped, or marks the version once every item is
 * in, or deletes all rows and reports the error. Progress goes out as a Triplet of message,
 * processed count and total.
 */
package com.drabefen.medicinechest.clients;

import android.content.Context;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import app.analytics.BiReporter;
import app.analytics.CanceledException;
import app.analytics.TaskCallback;
import app.core.MedicineApp;
import app.medicine.dao.MedicineInstructionsDao;
import app.medicine.dao.VersionTable;
import app.medication.LocalDatabase;
import app.medication.TextPair;
import lib.shared.core.ApiClient;
import drabefen.core.util.Callback;
import drabefen.core.util.Triplet;

import com.drabefen.medicinechest.R;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicineInstructionsClient {
  /**
   * Used as a path segment in every request URL and as the key under which versions are kept in
   * the version table.
   */
  private static final String INSTRUCTIONS_API_VERSION = "v1";
  /**
   * Page size sent to the server on each request; CHUNK_SIZE, by contrast, only batches database
   * inserts.
   */
  private static final int INSTRUCTIONS_SIZE_LIMIT = 5;
  /**
   * Number of parsed pairs collected before each insertAll call.
   */
  private static final int CHUNK_SIZE = 10;

  private final Context context;
  private final ApiClient client;

  public MedicineInstructionsClient(Context context) {
    this.context = context;
    client = new ApiClient(context,
        ApiClient.defaultBaseUrl,
        "API_TOKEN_PLACEHOLDER",
        MedicineApp.getAppVersion(),
        -1,
        "example.medicine_chest");
  }

  /**
   * Outcome of one page: status is the next start index, or -1 once all items have arrived; error
   * is whatever stopped parsing.
   */
  private static class DownloadResult {
    public final int status;
    public final Throwable error;

    private DownloadResult(int status, Throwable error) {
      this.status = status;
      this.error = error;
    }
  }

  /**
   * Builds the task that parses one page; the reader must still be before the page's top-level
   * object.
   */
  private AsyncTask<Void, Triplet, DownloadResult> createDownloadTask(
      long startTime, LocalDatabase database, int version, JsonReader reader,
      TaskCallback callback, Callback<Triplet> progressCallback) {
    // Taken when the task is built, so the download timing sent in onPostExecute also covers the
    // wait before the task runs.
    long startTimeParsing = System.nanoTime();
    MedicineInstructionsDao dao = new MedicineInstructionsDao(database.getId(),
        MedicineApp.getDatabase());
    VersionTable versionTable = MedicineApp.getInstructionVersions();
    return new AsyncTask<Void, Triplet, DownloadResult>() {
      @Override
      protected DownloadResult doInBackground(Void... voids) {
        String downloadMessage =
            context.getString(R.string.shared_database_download_dialog_message_installing);
        Throwable throwable = null;
        int processed = 0;
        int lastFrom = 0;
        int lastLength = 0;
        int totalLength = 0;
        long parsingStartTime = System.nanoTime();
        try {
          reader.beginObject();
          while (reader.hasNext()) {
            switch (reader.nextName()) {
              case "from":
                lastFrom = reader.nextInt();
                // Progress starts at the page's start index, so the count runs over the whole set
                // rather than this page alone.
                processed += lastFrom;
                break;
              case "length":
                lastLength = reader.nextInt();
                break;
              case "total_length":
                totalLength = reader.nextInt();
                break;
              case "content":
                publishProgress(new Triplet(downloadMessage, processed, totalLength));
                TextPair[] pairs = new TextPair[CHUNK_SIZE];
                reader.beginArray();
                while (reader.hasNext()) {
                  int i;
                  // Fills at most CHUNK_SIZE pairs and stops early when the array ends; 23 items
                  // give batches of 10, 10 and 3.
                  for (i = 0; i < CHUNK_SIZE && reader.hasNext(); i++) {
                    reader.beginObject();
                    // An item without a title or content key keeps an empty string for that field;
                    // unknown keys are skipped.
                    String title = "";
                    String content = "";
                    while (reader.hasNext()) {
                      switch (reader.nextName()) {
                        case "title":
                          title = reader.nextString();
                          break;
                        case "content":
                          content = reader.nextString();
                          break;
                        default:
                          reader.skipValue();
                      }
                    }
                    reader.endObject();
                    pairs[i] = new TextPair(title, content);
                  }
                  // Trims the last, partly filled batch so no null slots reach insertAll; a batch
                  // of 3 becomes a 3-element array.
                  pairs = i != CHUNK_SIZE ? Arrays.copyOfRange(pairs, 0, i) : pairs;
                  dao.insertAll(pairs);
                  processed += pairs.length;
                  publishProgress(new Triplet(downloadMessage, processed, totalLength));
                  // Cancellation is checked once per batch; the exception is caught below and
                  // becomes an error result, so rows already inserted get removed in
                  // onPostExecute.
                  if (callback.isCancelled()) {
                    throw new CanceledException();
                  }
                }
                reader.endArray();
                break;
              default:
                reader.skipValue();
                break;
            }
          }
          reader.endObject();
        } catch (Throwable ex) {
          Log.e("example.medicine_chest", "Error during json stream processing", ex);
          throwable = ex;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("items_count", totalLength);
        BiReporter.sendTimingWithErrorData("medicine_instructions_client_installation_stream",
            "background_task_finished",
            parsingStartTime,
            params, throwable);
        // Example: from 10, length 5, total 12 gives 15, which is at least 12, so -1 is returned;
        // from 0, length 5, total 12 gives 5, the next page's start.
        int nextPosition = lastFrom + lastLength;
        // -1 means that every item has been received
        return new DownloadResult(nextPosition >= totalLength ? -1 : nextPosition, throwable);
      }

      @Override
      protected void onProgressUpdate(Triplet... values) {
        // Runs on the main thread and forwards only the first Triplet of each update.
        progressCallback.onResult(values[0]);
      }

      @Override
      protected void onPostExecute(DownloadResult result) {
        BiReporter.sendTiming("medicine_instructions_client_download", startTimeParsing);
        // On any error, cancellation included, all rows for this database are deleted so no
        // partial set remains; a cancellation is not reported as an overall failure.
        if (result.error != null) {
          dao.deleteAll();
          if (!(result.error instanceof CanceledException)) {
            BiReporter.sendTimingWithError("medicine_instructions_client_download_overall",
                "post_execute_error", startTime, result.error);
          }
          callback.onError(result.error);
          return;
        }
        // A negative status means every page is stored, so the version is marked with true and the
        // caller gets onError(null) as success; otherwise the next page is requested, chaining
        // requests until the total is reached.
        if (result.status < 0) {
          versionTable.updateVersion(database.getId(), INSTRUCTIONS_API_VERSION, true,
              version);
          BiReporter.sendTiming("medicine_instructions_client_download_overall", startTime);
          callback.onError(null);
        } else {
          fetchChunk(startTime, database, version, result.status, callback,
              progressCallback);
        }
      }
    };
  }

  /**
   * Requests one page starting at from and passes the stream to a new download task; a null
   * response ends the chain with the request's exception.
   */
  private void fetchChunk(long startTime, LocalDatabase database, int version, int from,
      TaskCallback callback, Callback<Triplet> progressCallback) {
    long startTimeRequest = System.nanoTime();
    HashMap<String, Object> params = new HashMap<>();
    params.put("database_id", database.getId());
    params.put("from_index", from);
    params.put("size_limit", INSTRUCTIONS_SIZE_LIMIT);
    String url = String.format("medicine_instructions/%s/%s/%s", INSTRUCTIONS_API_VERSION,
        database.getName(), version);
    client.getPaged(url, INSTRUCTIONS_SIZE_LIMIT, from,
        new ApiClient.ResponseCallback<JsonReader>() {
          @Override
          public void onResponse(JsonReader response, Exception ex) {
            BiReporter.sendTimingWithErrorData("medicine_instructions_client_download_response",
                "response_received", startTimeRequest, params, ex);
            if (response != null) {
              createDownloadTask(startTime, database, version, response, callback, progressCallback)
                  .execute();
            } else {
              callback.onError(ex);
            }
          }
        });
  }

  /**
   * Reads the locally stored version used in page URLs, empties this database's stored
   * instructions, then fetches from index 0.
   */
  public void startDownload(LocalDatabase database, TaskCallback callback,
      Callback<Triplet> progressCallback) {
    long startTime = System.nanoTime();
    int version = MedicineApp.getInstructionVersions()
        .getVersion(database.getId(), INSTRUCTIONS_API_VERSION, false);
    MedicineInstructionsDao dao = new MedicineInstructionsDao(database.getId(),
        MedicineApp.getDatabase());
    dao.deleteAll();
    fetchChunk(startTime, database, version, 0, callback, progressCallback);
  }

  /**
   * Fetches the server's current version for this database and stores it, then passes null to the
   * callback on success or the exception on failure.
   */
  public void updateVersion(LocalDatabase database, Callback<Throwable> callback) {
    long startTime = System.nanoTime();
    VersionTable versionTable = MedicineApp.getInstructionVersions();
    int localVersion = versionTable
        .getVersion(database.getId(), INSTRUCTIONS_API_VERSION, false);
    client.getJson(String.format("medicine_instructions/%s/%s", INSTRUCTIONS_API_VERSION,
        database.getName()), new ApiClient.ResponseCallback<JSONObject>() {
              @Override
              public void onResponse(JSONObject response, Exception ex) {
                BiReporter
                    .sendTiming("medicine_instructions_client_update_version_response",
                        startTime);
                if (response != null) {
                  try {
                    int version = response.getInt("version");
                    // A local version of zero or less means no row exists yet, so one is inserted;
                    // otherwise the existing row is updated with the false flag.
                    if (localVersion <= 0) {
                      versionTable
                          .insertVersion(database.getId(), INSTRUCTIONS_API_VERSION, version);
                    } else {
                      versionTable
                          .updateVersion(database.getId(), INSTRUCTIONS_API_VERSION, false,
                              version);
                    }
                    // Clears the request exception once the version is saved, so the callback sees
                    // null as success.
                    ex = null;
                  } catch (JSONException jsonException) {
                    ex = jsonException;
                  }
                }
                BiReporter.sendTimingWithError("medicine_instructions_client_update_version",
                    "response_processed",
                    startTime, ex);
                callback.onResult(ex);
              }
            });
  }
}
