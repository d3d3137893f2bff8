package c.e.a.sync;

import c.a.a.p;

import java.util.Map;

import org.json.JSONObject;

class DeleteRequest extends c.a.a.w.h {
  final SyncRootDelete delete;

  DeleteRequest(SyncRootDelete delete, int method, String url, JSONObject jsonRequest, p.b_2<JSONObject> listener, p.a errorListener) {
    super(method, url, jsonRequest, listener, errorListener);
    this.delete = delete;
  }

  @Override
  public Map<String, String> A() {
    // headers() returns a new map, so the DELETE override stays with this request.
    Map<String, String> map = delete.syncClient.headers();
    //Override the request method with DELETE
    map.put("X-HTTP-Method-Override", "DELETE");
    return map;
  }
}
