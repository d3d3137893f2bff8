/*
 * Forwards each large field fetched for RemoteStatesTask to the remote-states emitter and reports
 * progress against the number of queued fetches.
 */
package c.e.a.sync;

import drabefen.core.log.SyncLogger;
import drabefen.core.util.Triplet;

import java.util.ArrayList;

class LargeFieldWaitListener implements rx.functions.Action1<Field> {
  final RemoteStatesTask task;
  final Integer[] counter;
  final ArrayList<rx.Observable<Field>> list;

  LargeFieldWaitListener(RemoteStatesTask task, Integer[] counter, ArrayList<rx.Observable<Field>> list) {
    this.task = task;
    this.counter = counter;
    this.list = list;
  }

  @Override
  public void call(Field field) {
    SyncLogger.info(task.listener.log, task.listener.syncClient.installationId, "Emitting large field " + field.key);
    // counter is a one-element array shared with RemoteStatesTask, so the count survives across
    // calls. The reported value is taken before the increment, so three large fields report 0, 1
    // and 2 of 3.
    task.listener.callback.onResult(new Triplet(null, counter[0]++, list.size()));
    task.listener.emitter.onNext(field);
  }
}
