/*
 * Volley JSON request for a field push. It sends the client's shared headers with no method
 * override, so it goes out as the PUT chosen by FieldsPush.
 */
package c.e.a.sync;

import com.android.volley.Response;

import java.util.Map;

import org.json.JSONObject;

class PushRequest extends com.android.volley.toolbox.JsonObjectRequest {
  final FieldsPush push;
  PushRequest(FieldsPush push, int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    super(method, url, jsonRequest, listener, errorListener);
    this.push = push;
  }

  @Override
  public Map<String, String> getHeaders() {
    return push.syncClient.headers();
  }


}
