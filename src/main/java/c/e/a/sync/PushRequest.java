package c.e.a.sync;

import c.a.a.p;

import java.util.Map;

import org.json.JSONObject;

class PushRequest extends c.a.a.w.h {
  final FieldsPush fetch;
  PushRequest(FieldsPush fetch, int method, String url, JSONObject jsonRequest, p.b_2<JSONObject> listener, p.a errorListener) {
    super(method, url, jsonRequest, listener, errorListener);
    this.fetch = fetch;
  }

  @Override
  public Map<String, String> A() {
    // Sent with only the shared headers and no method override.
    return fetch.syncClient.headers();
  }


}
