/*
 * Receives the merged SyncDiff once every held-back large field of a push has been pushed. It logs
 * the diff and emits it as the single item of the push stream before completing that stream.
 */
package c.e.a.sync;

import drabefen.core.log.SyncLogger;

class PushDoneListener implements rx.functions.Action1<SyncClient.SyncDiff> {
  final PushResponseTask task;

  PushDoneListener(PushResponseTask task) {
    this.task = task;
  }

  @Override
  public void call(SyncClient.SyncDiff syncDiff) {
    SyncLogger.info(task.listener.push.log, task.listener.push.syncClient.installationId, "All fields pushed: " + syncDiff.describe());
    task.listener.emitter.onNext(syncDiff);
    task.listener.emitter.onCompleted();
  }
}
