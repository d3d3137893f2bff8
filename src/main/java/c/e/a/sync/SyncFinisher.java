/*
 * Runs after the push in sync. It reports step 3 of 5, then fetches every remote state of the root
 * with no large value requests. RemoteFieldMerger folds those states into the criteria the caller
 * must update, and SortAndBuildFunction maps them to a SyncQuery. Both steps share the push's
 * SyncDiff: RemoteFieldMerger adds large fields to it before SortAndBuildFunction reads them.
 */
package c.e.a.sync;

import drabefen.core.log.OperationLog;
import sync.model.Criterion;
import sync.model.SyncQuery;
import drabefen.core.util.Callback;
import drabefen.core.util.Triplet;

import java.util.ArrayList;

class SyncFinisher implements rx.functions.Func1<SyncClient.SyncDiff, rx.Observable<SyncQuery>> {
  final SyncClient syncClient;
  final Callback<Triplet> callback;
  final String syncRoot;
  final OperationLog log;

  SyncFinisher(SyncClient syncClient, Callback<Triplet> callback, String syncRoot, OperationLog log) {
    this.syncClient = syncClient;
    this.callback = callback;
    this.syncRoot = syncRoot;
    this.log = log;
  }

  @Override
  public rx.Observable<SyncQuery> call(SyncClient.SyncDiff diff) {
    callback.onResult(new Triplet(null, 3, 5));
    // fetchLargeFields is false, so large fields are emitted as received, with no separate request
    // for their value.
    return syncClient.fetchRemoteStatesObservable(syncRoot, false, log, callback)
        .reduce(new ArrayList<Criterion>(), new RemoteFieldMerger(this, diff))
        .map(new SortAndBuildFunction(this, diff));
  }
}
