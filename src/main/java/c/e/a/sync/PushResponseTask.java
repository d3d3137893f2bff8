/*
 * Parses the server's reply to a field push and records each conflicted key in the conflict table.
 * It builds the push's SyncDiff from those conflicts, the fields sent and the fields the server
 * updated. Large fields held back by FieldsPush are then pushed one by one through
 * SyncClient.pushFields, and PushMergeFunction folds their diffs into this one. PushDoneListener
 * emits the merged diff and completes the push's emitter, while PushErrorListener forwards any
 * failure. With no held-back large fields, concat is empty and reduce emits the first diff
 * unchanged.
 */
package c.e.a.sync;

import android.os.AsyncTask;

import drabefen.core.log.SyncLogger;
import sync.model.Criterion;
import drabefen.core.util.Callback;
import drabefen.core.util.Triplet;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

class PushResponseTask extends AsyncTask<Void, Void, Void> {
  final PushResponseListener listener;
  final JSONObject response;

  PushResponseTask(PushResponseListener listener, JSONObject response) {
    this.listener = listener;
    this.response = response;
  }

  @Override
  protected Void doInBackground(Void... voids) {
    try {
      // Step 1 of 2 of this push's progress; FieldsPush reported step 0.
      listener.push.callback.onResult(new Triplet(null, 1, 2));
      JSONArray conflicts = response.getJSONArray("conflicted_keys");
      SyncLogger.info(listener.push.log, listener.push.syncClient.installationId, String.format("Received response with %d conflicts", conflicts.length()));
      ArrayList<String> conflictedKeys = new ArrayList<>(conflicts.length());
      String keys = "";
      for (int i = 0; i < conflicts.length(); i++) {
        String key = conflicts.getString(i);
        conflictedKeys.add(key);
        // Each conflicted key is stored as soon as it is read, so a later parse failure leaves the
        // rows already written in place.
        listener.push.syncClient.insertConflict(listener.push.syncRoot, key);
        keys += key + ", ";
      }

      JSONArray fields = response.getJSONArray("updated_fields");
      ArrayList<Field> updatedItems = new ArrayList<>(fields.length());
      for (int i = 0; i < fields.length(); i++) {
        updatedItems.add(Field.fromJson(fields.getJSONObject(i)));
      }

      // largeFields of the diff starts empty, and RemoteFieldMerger fills it later. The conflict
      // and updated lists are ArrayLists, so merge can add to them.
      final SyncClient.SyncDiff diff = listener.push.syncClient.new SyncDiff(listener.push.syncRoot, conflictedKeys, listener.push.fields, new ArrayList<Criterion>(), updatedItems);
      if (keys.length() > 0){
        SyncLogger.debug(listener.push.log, listener.push.syncClient.installationId, "Conflicted keys: " + keys.substring(0, keys.length() - 2));
      }

      ArrayList<rx.Observable<SyncClient.SyncDiff>> tasks = new ArrayList<>();
      for (LargeField field : listener.largeFields) {
        // Each large field goes alone, so FieldsPush sends it inline instead of holding it back
        // again. The no-op callback keeps the nested pushes' step reports off the caller's
        // progress.
        tasks.add(listener.push.syncClient.pushFields(listener.push.syncRoot, Collections.<Field>singletonList(field), listener.push.log, new Callback<Triplet>() {
          @Override
          public void onResult(Triplet progress) {
          }
        }));
      }

      SyncLogger.info(listener.push.log, listener.push.syncClient.installationId, String.format("Pushing %d large fields", listener.largeFields.size()));
      final Integer[] counter = new Integer[]{0};
      // Reports 0 of N before the first large field push; PushMergeFunction then reports 1 to N as
      // the pushes finish.
      listener.push.callback.onResult(new Triplet(null, counter[0], listener.largeFields.size()));

      // concat pushes the large fields one after another, and the first diff serves as the reduce
      // accumulator.
      rx.Observable.concat(tasks).reduce(diff, new PushMergeFunction(this, counter)).subscribe(new PushDoneListener(this), new PushErrorListener(this));
    } catch (Exception e) {
      listener.emitter.onError(e);
    }
    return null;
  }
}
