/*
 * Reduce step for the large-field pushes of PushResponseTask. It logs each pushed diff and
 * advances the shared counter, reporting it against the number of held-back large fields. It then
 * merges the diff into the accumulated state and returns that same object.
 */
package c.e.a.sync;

import drabefen.core.log.SyncLogger;
import drabefen.core.util.Triplet;

class PushMergeFunction implements rx.functions.Func2 {
  final PushResponseTask task;
  final Integer[] counter;

  PushMergeFunction(PushResponseTask task, Integer[] counter) {
    this.task = task;
    this.counter = counter;
  }

  @Override
  public Object call(Object stateObject, Object diffObject) {
    SyncClient.SyncDiff state = (SyncClient.SyncDiff) stateObject;
    SyncClient.SyncDiff syncDiff = (SyncClient.SyncDiff) diffObject;
    SyncLogger.info(task.listener.push.log, task.listener.push.syncClient.installationId, "Large field pushed: " + syncDiff.describe());
    // The counter is incremented before reporting, so three large fields report 1, 2 and 3 of 3
    // after PushResponseTask's initial 0 of 3.
    counter[0] = counter[0] + 1;
    task.listener.push.callback.onResult(new Triplet(null, counter[0], task.listener.largeFields.size()));
    state.merge(syncDiff);
    return state;
  }
}
