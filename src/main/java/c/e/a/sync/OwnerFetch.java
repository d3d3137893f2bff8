/*
 * Asks the server for the sync root of the client's user, and is the body of the Observable from
 * SyncClient.getOwner. It posts the owner and purchase token to the app URL, extended by userId
 * when one is given. OwnerResponseListener emits the returned sync_root, and OwnerErrorListener
 * maps failures.
 */
package c.e.a.sync;

import com.android.volley.Request;

import org.json.JSONObject;

class OwnerFetch implements rx.functions.Action1<rx.Emitter<String>> {

  final String userId;
  final SyncClient syncClient;

  OwnerFetch(SyncClient syncClient, String userId) {
    this.syncClient = syncClient;
    this.userId = userId;
  }

  @Override
  public void call(rx.Emitter<String> emitter) {
    try {
      String url = String.format("%s/%s", SyncClient.baseUrl, syncClient.appId);
      // A null userId and an empty one both leave the URL at the app level.
      if (userId != null && !"".equals(userId)) {
        url += "/" + userId;
      }

      JSONObject request = new JSONObject();
      request.put("owner", syncClient.user);
      request.put("purchase_token", syncClient.purchaseToken);

      Request<JSONObject> httpRequest = new OwnerRequest(this, Request.Method.POST, url, request,
          new OwnerResponseListener(emitter),
          new OwnerErrorListener(this, emitter));

      httpRequest.setRetryPolicy(syncClient.retryPolicy());
      syncClient.requestQueue.add(httpRequest);
    } catch (Exception e) {
      // JSON or queue failures while building the request end the stream with onError.
      emitter.onError(e);
    }
  }
}
