package c.e.a.sync;

import c.a.a.p;
import c.a.a.u;

class PushErrorHandler implements p.a {

  final f.b_2<SyncClient.SyncDiff> emitter;
  final FieldsPush fetch;

  PushErrorHandler(FieldsPush fetch, f.b_2<SyncClient.SyncDiff> emitter) {
    this.fetch = fetch;
    this.emitter = emitter;
  }

  @Override
  public void a(u exception) {
    // handleError maps the error, naming the pushed sync root.
    SyncClient.handleError(exception, emitter, fetch.syncRoot);
  }
}
