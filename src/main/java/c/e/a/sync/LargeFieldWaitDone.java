/*
 * Completion action for the queued large-field fetches of RemoteStatesTask. It logs and completes
 * the remote-states emitter, so that stream ends only after every queued large field was emitted.
 * An exception from onCompleted is sent to onError instead.
 */
package c.e.a.sync;

import drabefen.core.log.SyncLogger;

class LargeFieldWaitDone implements rx.functions.Action0 {
  final RemoteStatesTask task;

  LargeFieldWaitDone(RemoteStatesTask task) {
    this.task = task;
  }

  @Override
  public void call() {
    try {
      SyncLogger.info(task.listener.log, task.listener.syncClient.installationId, "All large fields received.");
      task.listener.emitter.onCompleted();
    } catch (Exception e) {
      task.listener.emitter.onError(e);
    }
  }
}
