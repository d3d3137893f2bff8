/*
 * Requests one large field's value by key from the sync root's large_fields endpoint, and is the
 * body of the Observable from SyncClient.fetchLargeField. The request is a PUT carrying the key,
 * user and purchase token, which LargeFieldRequest marks with a GET override header.
 * LargeFieldListener receives the body and LargeFieldErrorListener the failure; both share this
 * fetch for its log, key and sync root.
 */
package c.e.a.sync;

import com.android.volley.Request;

import drabefen.core.log.OperationLog;
import drabefen.core.log.SyncLogger;

import org.json.JSONObject;

class LargeFieldFetch implements rx.functions.Action1<rx.Emitter<Field>> {
  final OperationLog log;
  final String key;
  final String syncRoot;
  final SyncClient syncClient;

  LargeFieldFetch(SyncClient syncClient, OperationLog log, String key, String syncRoot) {
    this.syncClient = syncClient;
    this.log = log;
    this.key = key;
    this.syncRoot = syncRoot;
  }

  @Override
  public void call(rx.Emitter<Field> emitter) {
    try {
      SyncLogger.info(log, syncClient.installationId, "Retrieving large field: " + key);
      String url = String.format("%s/%s/%s/large_fields", SyncClient.baseUrl, syncClient.appId, syncRoot);
      JSONObject params = new JSONObject();
      params.put("key", key);
      params.put("user", syncClient.user);
      params.put("purchase_token", syncClient.purchaseToken);

      Request<JSONObject> httpRequest = new LargeFieldRequest(this, Request.Method.PUT, url, params,
          new LargeFieldListener(this, emitter),
          new LargeFieldErrorListener(this, emitter));

      httpRequest.setRetryPolicy(syncClient.retryPolicy());
      syncClient.requestQueue.add(httpRequest);
    } catch (Exception e) {
      // Errors while building the JSON body go to the emitter, so the subscriber sees them the
      // same way as network errors.
      emitter.onError(e);
    }
  }
}
