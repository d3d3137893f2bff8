package c.e.a.sync;

import c.a.a.p;

import drabefen.core.log.OperationLog;
import drabefen.core.util.Callback;
import drabefen.core.util.Triplet;

import org.json.JSONObject;

/**
 * Holds the context of one page. fetchLargeFields decides whether large values are downloaded or
 * emitted as bare states.
 */
class RemoteStatesListener implements p.b_2<JSONObject> {

  final OperationLog log ;
  final String syncRoot;
  final boolean fetchLargeFields;
  final f.b_2<Field2> emitter;
  final Callback<Triplet> callback;
  final SyncClient syncClient;

  RemoteStatesListener(SyncClient syncClient,
                       OperationLog log ,
                       String syncRoot,
                       boolean fetchLargeFields,
                       f.b_2<Field2> emitter,
                       Callback<Triplet> callback) {

    this.syncClient = syncClient;
    this.log = log;
    this.syncRoot = syncRoot;
    this.fetchLargeFields = fetchLargeFields;
    this.emitter = emitter;
    this.callback = callback;
  }

  @Override
  public void a(JSONObject response) {
    new RemoteStatesTask(this, response).execute();
  }
}
