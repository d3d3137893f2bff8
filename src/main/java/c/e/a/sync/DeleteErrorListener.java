package c.e.a.sync;

import c.a.a.p;
import c.a.a.u;

class DeleteErrorListener implements p.a {

  final f.b_2<String> emitter;
  final SyncRootDelete delete;

  DeleteErrorListener(SyncRootDelete delete, f.b_2<String> emitter) {
    this.delete = delete;
    this.emitter = emitter;
  }

  @Override
  public void a(u exception) {
    // handleError maps the error, naming the deleted sync root.
    SyncClient.handleError(exception, emitter, delete.syncRoot);
  }
}
