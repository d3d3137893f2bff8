/*
 * Forwards a failure of the large-field pushes, or of merging their diffs, to the outer push's
 * emitter.
 */
package c.e.a.sync;

class PushErrorListener implements rx.functions.Action1<Throwable> {
  final PushResponseTask task;

  PushErrorListener(PushResponseTask task) {
    this.task = task;
  }

  @Override
  public void call(Throwable throwable) {
    task.listener.emitter.onError(throwable);
  }
}
