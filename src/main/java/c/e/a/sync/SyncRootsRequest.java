package c.e.a.sync;

import c.a.a.p;

import java.util.Map;

import org.json.JSONObject;

class SyncRootsRequest extends c.a.a.w.h {
  final SyncRootsFetch fetch;

  SyncRootsRequest(SyncRootsFetch fetch,
                   int method, String url, JSONObject jsonRequest,
                   p.b_2<JSONObject> listener, p.a errorListener) {
    super(method, url, jsonRequest, listener, errorListener);
    this.fetch = fetch;
  }

  @Override
  public Map<String, String> A() {
    // The query travels in the body, so the GET override marks this as a read.
    Map<String, String> map = fetch.syncClient.headers();
    //Override the request method with GET
    map.put("X-HTTP-Method-Override", "GET");
    return map;
  }
}
