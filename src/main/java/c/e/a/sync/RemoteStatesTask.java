/*
 * Handles one page of remote states. It saves the root's owner and users and parses the diff
 * entries. Each field is emitted and staged in the temp table, or queued for a value fetch when
 * fetchLargeFields is set and the field is large. With nothing queued, it requests the next page
 * with the same emitter if the response has a continuation token, or completes the stream.
 * Otherwise the queued fetches run one after another, and LargeFieldWaitListener,
 * LargeFieldWaitError and LargeFieldWaitDone forward their fields, error and completion to the
 * same emitter. Any parse, database or save failure ends the stream with onError.
 */
package c.e.a.sync;

import android.os.AsyncTask;

import drabefen.core.log.SyncLogger;
import drabefen.core.util.Triplet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class RemoteStatesTask extends AsyncTask<Void, Void, Void> {
  final JSONObject response;
  final RemoteStatesListener listener;

  RemoteStatesTask(RemoteStatesListener listener, JSONObject response) {
    this.listener = listener;
    this.response = response;
  }

  @Override
  protected Void doInBackground(Void... voids) {
    try {
      JSONArray fields = response.getJSONArray("diff");
      SyncLogger.info(listener.log, listener.syncClient.installationId, String.format("Received response with %d outdated fields", fields.length()));
      ArrayList<rx.Observable<Field>> tasks = new ArrayList<>();

      //Save users
      listener.syncClient.saveUsers(listener.syncRoot,
          response.getString("owner"),
          response.getJSONArray("users"));

      ArrayList<Field> remoteFields = new ArrayList<>();
      for (int i = 0; i < fields.length(); i++) {
        // Each diff entry is itself a JSON string, so it is parsed into an object before
        // Field.fromJson.
        remoteFields.add(Field.fromJson(new JSONObject(fields.getString(i))));
      }

      for (int i = 0; i < remoteFields.size(); i++) {
        Field field = remoteFields.get(i);
        SyncLogger.debug(listener.log, listener.syncClient.installationId,
            String.format("Remote state for key %s: version %d, value: %s", field.key, field.version,
                (field instanceof LargeField) ? "<large_value>" : field.getValue()));

        // When fetchLargeFields is false, as in SyncFinisher, large fields are emitted and staged
        // as received, with no separate value request.
        if (listener.fetchLargeFields && field instanceof LargeField) {
          tasks.add(listener.syncClient.fetchLargeField(listener.syncRoot, field.key, listener.log));
        } else {
          SyncLogger.info(listener.log, listener.syncClient.installationId, "Emitting key " + field.key);
          listener.emitter.onNext(field);
          SyncLogger.info(listener.log, listener.syncClient.installationId, "Saving key " + field.key);
          listener.syncClient.insertTempField(listener.syncRoot, field);
        }

        // Progress is the index of the field just handled, so three fields report 0, 1 and 2 of 3.
        listener.callback.onResult(new Triplet(null, i, remoteFields.size()));
      }

      if (tasks.size() == 0) {
        SyncLogger.info(listener.log, listener.syncClient.installationId, "No large fields to update.");
        String token = response.optString("next_continuation_token");
        // A missing or empty token ends the stream here instead of requesting another page.
        if (token != null && !"".equals(token)) {
          listener.syncClient.fetchRemoteStates(listener.syncRoot, listener.fetchLargeFields, listener.emitter, token, listener.log, listener.callback);
        } else {
          listener.emitter.onCompleted();
        }
        return null;
      }

      final Integer[] counter = new Integer[]{0};

      SyncLogger.info(listener.log, listener.syncClient.installationId, "Waiting for large fields: " + tasks.size());
      // The staged copy of each fetched large field is written by LargeFieldParseTask.
      rx.Observable.concat(tasks).subscribe(new LargeFieldWaitListener(this, counter, tasks), new LargeFieldWaitError(this), new LargeFieldWaitDone(this));

      return null;
    } catch (Exception e) {
      listener.emitter.onError(e);
      return null;
    }
  }
}
