/*
 * Reduce step that SyncFinisher applies to every remote field after a push, deciding which remote
 * values the caller must take. A plain field is added to the list of outdated criteria when this
 * push did not send its key or sent a different value, unless its key is in the push's conflicts.
 * Large fields are not compared by value: one whose key this push did not send is added to
 * diff.largeFields. The same list object is returned as the accumulator.
 */
package c.e.a.sync;

import drabefen.core.log.SyncLogger;
import sync.model.Criterion;

import java.util.ArrayList;

class RemoteFieldMerger implements rx.functions.Func2 {
  final SyncClient.SyncDiff diff;
  final SyncFinisher finisher;

  RemoteFieldMerger(SyncFinisher finisher, SyncClient.SyncDiff diff) {
    this.finisher = finisher;
    this.diff = diff;
  }

  @Override
  public Object call(Object state, Object item) {
    ArrayList<Criterion> criteria = (ArrayList<Criterion>) state;
    Field remoteField = (Field) item;
    Criterion remoteCriterion = new Criterion(remoteField.key, remoteField.getValue(), null);
    if (remoteField instanceof LargeField) {
      // valuesByKey holds only keys sent in this push, so a large field pushed now is not listed
      // again.
      if (diff.valuesByKey.get(remoteCriterion.key) == null) {
        SyncLogger.debug(finisher.log, finisher.syncClient.installationId,
            String.format("Found large field %s that should be updated", remoteField.key));
        diff.largeFields.add(remoteCriterion);
      }
    } else {
      Criterion localValue = diff.valuesByKey.get(remoteCriterion.key);
      // Example: this push sent a=5. If the server now reports a=5, a is skipped; if it reports
      // a=6, or reports a key this push did not send, the field is added.
      if (localValue == null || !localValue.matches(remoteCriterion.value)) {
        // A conflicted key is left out even when its value differs.
        if (!diff.conflicts.contains(remoteField.key)) {
          SyncLogger.debug(finisher.log, finisher.syncClient.installationId,
              String.format("Added remote field: %s pushed value: %s", remoteField.key,
                  localValue == null ? "<none>" : localValue.value));
          criteria.add(remoteCriterion);
        } else {
          SyncLogger.debug(finisher.log, finisher.syncClient.installationId,
              String.format("Ignore field %s because it is in conflicted list", remoteField.key));
        }
      } else {
        SyncLogger.debug(finisher.log, finisher.syncClient.installationId,
            String.format("Skipped remote field: %s with value: %s",
                remoteField.key,
                (remoteField instanceof LargeField) ? "<large field>" : remoteField.getValue()));
      }
    }

    return criteria;
  }
}
