package c.e.a.sync;

import c.a.a.p;

import java.util.Map;

import org.json.JSONObject;

class OwnerRequest extends c.a.a.w.h {
  final OwnerFetch fetch;

  OwnerRequest(OwnerFetch fetch, int method, String url, JSONObject jsonRequest, p.b_2<JSONObject> listener, p.a errorListener) {
    super(method, url, jsonRequest, listener, errorListener);
    this.fetch = fetch;
  }

  /**
   * Unlike the read requests, this one sends only the shared headers, with no override.
   */
  @Override
  public Map<String, String> A() {
    return fetch.syncClient.headers();
  }
}
