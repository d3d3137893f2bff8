/*
 * Error action for the queued large-field fetches; it passes the failure that stopped concat on to
 * the remote-states emitter.
 */
package c.e.a.sync;

class LargeFieldWaitError implements rx.functions.Action1<Throwable> {

  final RemoteStatesTask task;

  LargeFieldWaitError(RemoteStatesTask task) {
    this.task = task;
  }

  @Override
  public void call(Throwable throwable) {
    task.listener.emitter.onError(throwable);
  }
}
