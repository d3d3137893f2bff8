/*
 * Deletes one sync root on the server, and is the body of the Observable from
 * SyncClient.deleteSyncRoot. It posts the owner and purchase token to the root's URL as a
 * DeleteRequest, which adds a DELETE override. DeleteSuccessListener completes the stream, and
 * DeleteErrorListener maps failures through handleError.
 */
package c.e.a.sync;

import com.android.volley.Request;

import org.json.JSONObject;

class SyncRootDelete implements rx.functions.Action1<rx.Emitter<String>> {
  final String syncRoot;
  final SyncClient syncClient;

  SyncRootDelete(SyncClient syncClient, String syncRoot) {
    this.syncClient = syncClient;
    this.syncRoot = syncRoot;
  }

  @Override
  public void call(rx.Emitter<String> emitter) {
    try {
      String url = String.format("%s/%s/%s", SyncClient.baseUrl, syncClient.appId, syncRoot);

      JSONObject request = new JSONObject();
      request.put("owner", syncClient.user);
      request.put("purchase_token", syncClient.purchaseToken);
      // The POST body names the owner, not the user field used by the push and fetch requests.
      Request<JSONObject> httpRequest = new DeleteRequest(this, Request.Method.POST, url, request,
          new DeleteSuccessListener(emitter),
          new DeleteErrorListener(this, emitter));

      httpRequest.setRetryPolicy(syncClient.retryPolicy());
      syncClient.requestQueue.add(httpRequest);
    } catch (Exception e) {
      // Failures while building the body go to the emitter.
      emitter.onError(e);
    }
  }
}
