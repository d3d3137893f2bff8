package c.e.a.sync;

import c.a.a.p;

import java.util.Map;

import org.json.JSONObject;

class LargeFieldRequest extends c.a.a.w.h {
  final LargeFieldFetch fetch;

  LargeFieldRequest(LargeFieldFetch fetch,
                    int method, String url,
                    JSONObject jsonRequest,
                    p.b_2<JSONObject> listener,
                    p.a errorListener) {
    super(method, url, jsonRequest, listener, errorListener);
    this.fetch = fetch;
  }

  @Override
  public Map<String, String> A() {
    // headers() returns a new map, so the GET override stays with this request only.
    Map<String, String> map = fetch.syncClient.headers();
    //Override the request method with GET
    map.put("X-HTTP-Method-Override", "GET");
    return map;
  }
}
