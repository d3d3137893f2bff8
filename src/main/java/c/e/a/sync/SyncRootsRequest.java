/*
 * Volley JSON request for the sync-root list. It adds a GET override to the client's shared
 * headers, so the POST built by SyncRootsFetch is marked as a read.
 */
package c.e.a.sync;

import com.android.volley.Response;

import java.util.Map;

import org.json.JSONObject;

class SyncRootsRequest extends com.android.volley.toolbox.JsonObjectRequest {
  final SyncRootsFetch fetch;

  SyncRootsRequest(SyncRootsFetch fetch,
                   int method, String url, JSONObject jsonRequest,
                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    super(method, url, jsonRequest, listener, errorListener);
    this.fetch = fetch;
  }

  @Override
  public Map<String, String> getHeaders() {
    // headers() returns a new map on each call, so the override stays on this request only.
    Map<String, String> map = fetch.syncClient.headers();
    //Override the request method with GET
    map.put("X-HTTP-Method-Override", "GET");
    return map;
  }
}
