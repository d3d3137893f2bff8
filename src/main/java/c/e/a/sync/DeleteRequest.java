/*
 * Sends the sync-root delete as a JSON request carrying the client's shared headers plus a
 * method-override header, so the POST built by SyncRootDelete reaches the server marked as a
 * DELETE.
 */
package c.e.a.sync;

import com.android.volley.Response;

import java.util.Map;

import org.json.JSONObject;

class DeleteRequest extends com.android.volley.toolbox.JsonObjectRequest {
  final SyncRootDelete delete;

  DeleteRequest(SyncRootDelete delete, int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    super(method, url, jsonRequest, listener, errorListener);
    this.delete = delete;
  }

  @Override
  public Map<String, String> getHeaders() {
    // headers() builds a new map on each call, so adding the override here does not leak into
    // other requests.
    Map<String, String> map = delete.syncClient.headers();
    //Override the request method with DELETE
    map.put("X-HTTP-Method-Override", "DELETE");
    return map;
  }
}
