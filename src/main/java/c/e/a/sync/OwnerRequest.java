/*
 * Volley JSON request for the owner lookup. It sends the client's shared headers and adds no
 * method-override header, unlike the delete and large-field requests, so it goes out as the POST
 * set by OwnerFetch.
 */
package c.e.a.sync;

import com.android.volley.Response;

import java.util.Map;

import org.json.JSONObject;

class OwnerRequest extends com.android.volley.toolbox.JsonObjectRequest {
  final OwnerFetch fetch;

  OwnerRequest(OwnerFetch fetch, int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    super(method, url, jsonRequest, listener, errorListener);
    this.fetch = fetch;
  }

  @Override
  public Map<String, String> getHeaders() {
    return fetch.syncClient.headers();
  }
}
