/*
 * Final map step of sync: it reports step 4 of 5 and sorts the outdated criteria by key. It then
 * builds the SyncQuery from the sync root, the push's conflicts, the sorted criteria and the large
 * fields found by RemoteFieldMerger.
 */
package c.e.a.sync;

import drabefen.core.log.SyncLogger;
import sync.model.Criterion;
import sync.model.SyncQuery;
import drabefen.core.util.Triplet;

import java.util.ArrayList;
import java.util.Collections;

class SortAndBuildFunction implements rx.functions.Func1<ArrayList<Criterion>, SyncQuery> {

  final SyncClient.SyncDiff diff;
  final SyncFinisher finisher;

  SortAndBuildFunction(SyncFinisher finisher, SyncClient.SyncDiff diff) {
    this.finisher = finisher;
    this.diff = diff;
  }

  @Override
  public SyncQuery call(ArrayList<Criterion> values) {
    finisher.callback.onResult(new Triplet(null, 4, 5));
    // Sorting works on a copy, so the reduced list keeps its order; the logged count comes from
    // that list, which has the same size.
    ArrayList<Criterion> sorted = new ArrayList<>(values);
    Collections.sort(sorted, new ByKeyComparator());
    SyncLogger.debug(finisher.log, finisher.syncClient.installationId,
        String.format("Sync result. Conflicts: %d, outdated: %d, updated by operation: %d",
            diff.conflicts.size(), values.size(), diff.updated.size()));
    return new SyncQuery(finisher.syncRoot, diff.conflicts, sorted, diff.largeFields);
  }
}
