package c.e.a.sync;

import c.a.a.n;

import drabefen.core.log.OperationLog;
import drabefen.core.log.SyncLogger;

import org.json.JSONObject;

/**
 * Downloads one large field by key from the root's large_fields endpoint. The key travels in the
 * body, which is why LargeFieldRequest adds a GET override. Failures while building the request go
 * to the emitter.
 */
class LargeFieldFetch implements f.k.b_2<f.b_2<Field2>> {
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
  public void f(f.b_2<Field2> emitter) {
    try {
      SyncLogger.info(log, syncClient.installationId, "Retrieving large field: " + key);
      String url = String.format("%s/%s/%s/large_fields", "https://sync.backend.example/v1", syncClient.appId, syncRoot);
      JSONObject params = new JSONObject();
      params.put("key", key);
      params.put("user", syncClient.user);
      params.put("purchase_token", syncClient.purchaseToken);

      n<JSONObject> httpRequest = new LargeFieldRequest(this, 2, url, params,
          new LargeFieldListener(this, emitter),
          new LargeFieldErrorListener(this, emitter));

      httpRequest.j0(syncClient.retryPolicy());
      syncClient.requestQueue.a(httpRequest);
    } catch (Exception e) {
      emitter.b(e);
    }
  }
}
