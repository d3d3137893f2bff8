/*
 * Carries the context of one remote-states request: log, sync root, whether to fetch large field
 * values, the emitter and the progress callback. Each successful response starts a
 * RemoteStatesTask, which reads all of these fields, including when it requests the next page
 * through SyncClient.fetchRemoteStates.
 */
package c.e.a.sync;

import com.android.volley.Response;

import drabefen.core.log.OperationLog;
import drabefen.core.util.Callback;
import drabefen.core.util.Triplet;

import org.json.JSONObject;

class RemoteStatesListener implements Response.Listener<JSONObject> {

  final OperationLog log ;
  final String syncRoot;
  final boolean fetchLargeFields;
  final rx.Emitter<Field> emitter;
  final Callback<Triplet> callback;
  final SyncClient syncClient;

  RemoteStatesListener(SyncClient syncClient,
                       OperationLog log ,
                       String syncRoot,
                       boolean fetchLargeFields,
                       rx.Emitter<Field> emitter,
                       Callback<Triplet> callback) {

    this.syncClient = syncClient;
    this.log = log;
    this.syncRoot = syncRoot;
    this.fetchLargeFields = fetchLargeFields;
    this.emitter = emitter;
    this.callback = callback;
  }

  @Override
  public void onResponse(JSONObject response) {
    new RemoteStatesTask(this, response).execute();
  }
}
