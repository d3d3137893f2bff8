package c.e.a.sync;

import c.a.a.p;
import c.a.a.u;

class OwnerErrorListener implements p.a {
  final f.b_2<String> emitter;
  final OwnerFetch fetch;

  OwnerErrorListener(OwnerFetch fetch, f.b_2<String> emitter) {
    this.fetch = fetch;
    this.emitter = emitter;
  }

  @Override
  public void a(u exception) {
    // userId names the mapped exceptions and may be null.
    SyncClient.handleError(exception, emitter, fetch.userId);
  }
}
