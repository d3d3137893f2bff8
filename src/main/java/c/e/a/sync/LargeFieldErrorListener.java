package c.e.a.sync;

import c.a.a.p;
import c.a.a.u;

class LargeFieldErrorListener implements p.a {

  final f.b_2<Field2> emitter;
  final LargeFieldFetch fetch;

  LargeFieldErrorListener(LargeFieldFetch fetch, f.b_2<Field2> emitter) {
    this.fetch = fetch;
    this.emitter = emitter;
  }

  @Override
  public void a(u exception) {
    // handleError maps the error, naming the sync root of this fetch.
    SyncClient.handleError(exception, emitter, fetch.syncRoot);
  }
}
