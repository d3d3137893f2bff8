/*
 * Fetches the names of the sync roots visible to the client's user, and is the body of the
 * Observable from SyncClient.fetchSyncRoots. byOwner decides whether the user is sent under the
 * owner key or the user key. SyncRootsListener parses the returned list. Errors reach the emitter
 * as the raw VolleyError, without handleError's status mapping.
 */
package c.e.a.sync;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Collection;

import org.json.JSONObject;

class SyncRootsFetch implements rx.functions.Action1<rx.Emitter<Collection<String>>> {
  final boolean byOwner;
  final SyncClient syncClient;


  SyncRootsFetch(SyncClient syncClient, boolean byOwner) {
    this.syncClient = syncClient;
    this.byOwner = byOwner;
  }

  @Override
  public void call(final rx.Emitter<Collection<String>> emitter) {
    try {
      String url = String.format("%s/%s", SyncClient.baseUrl, syncClient.appId);

      JSONObject request = new JSONObject();
      // With byOwner set, the body has an owner key and no user key; otherwise it has a user key
      // and no owner key.
      if (byOwner) {
        request.put("owner", syncClient.user);
      } else {
        request.put("user", syncClient.user);
      }

      request.put("purchase_token", syncClient.purchaseToken);
      Request<JSONObject> httpRequest = new SyncRootsRequest(this, Request.Method.POST, url, request,
          new SyncRootsListener(emitter),
          new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError exception) {
              // A 403 or 404 arrives here as the VolleyError itself, not as a sync-root exception.
              emitter.onError(exception);
            }
          });

      httpRequest.setRetryPolicy(syncClient.retryPolicy());
      syncClient.requestQueue.add(httpRequest);
    } catch (Exception e) {
      emitter.onError(e);
    }
  }
}
