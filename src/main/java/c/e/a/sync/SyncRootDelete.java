package c.e.a.sync;

import c.a.a.n;

import org.json.JSONObject;

/**
 * Deletes the sync root remotely. Local rows are left alone; clearSyncRoot removes those.
 * DeleteRequest adds the DELETE override.
 */
class SyncRootDelete implements f.k.b_2<f.b_2<String>> {
  final String syncRoot;
  final SyncClient syncClient;

  SyncRootDelete(SyncClient syncClient, String syncRoot) {
    this.syncClient = syncClient;
    this.syncRoot = syncRoot;
  }

  @Override
  public void f(f.b_2<String> emitter) {
    try {
      String url = String.format("%s/%s/%s", "https://sync.backend.example/v1", syncClient.appId, syncRoot);

      JSONObject request = new JSONObject();
      request.put("owner", syncClient.user);
      request.put("purchase_token", syncClient.purchaseToken);
      n<JSONObject> httpRequest = new DeleteRequest(this, 1, url, request,
          new DeleteSuccessListener(this, emitter),
          new DeleteErrorListener(this, emitter));

      httpRequest.j0(syncClient.retryPolicy());
      syncClient.requestQueue.a(httpRequest);
    } catch (Exception e) {
      emitter.b(e);
    }
  }
}
