/*
 * Volley JSON request for one large field value. It adds a GET override to the client's shared
 * headers, so the PUT with the key in its body is marked as a read.
 */
package c.e.a.sync;

import com.android.volley.Response;

import java.util.Map;

import org.json.JSONObject;

class LargeFieldRequest extends com.android.volley.toolbox.JsonObjectRequest {
  final LargeFieldFetch fetch;

  LargeFieldRequest(LargeFieldFetch fetch,
                    int method, String url,
                    JSONObject jsonRequest,
                    Response.Listener<JSONObject> listener,
                    Response.ErrorListener errorListener) {
    super(method, url, jsonRequest, listener, errorListener);
    this.fetch = fetch;
  }

  @Override
  public Map<String, String> getHeaders() {
    // headers() returns a new map each time, so the override stays on this request only.
    Map<String, String> map = fetch.syncClient.headers();
    //Override the request method with GET
    map.put("X-HTTP-Method-Override", "GET");
    return map;
  }
}
