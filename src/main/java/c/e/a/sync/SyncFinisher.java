package c.e.a.sync;

import drabefen.core.log.OperationLog;
import sync.model.Criterion;
import sync.model.SyncQuery;
import drabefen.core.util.Callback;
import drabefen.core.util.Triplet;

import java.util.ArrayList;

/**
 * Last sync stage. After the push, it fetches remote states without large values and merges them
 * with the diff.
 */
class SyncFinisher implements f.k.e_2<SyncClient.SyncDiff, f.c_2<SyncQuery>> {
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
  public f.c_2<SyncQuery> f(SyncClient.SyncDiff diff) {
    callback.onResult(new Triplet(null, 3, 5));
    return syncClient.fetchRemoteStatesObservable(syncRoot, false, log, callback)
        .q(new ArrayList<Criterion>(), new RemoteFieldMerger(this, diff))
        .l(new SortAndBuildFunction(this, diff));
  }
}
