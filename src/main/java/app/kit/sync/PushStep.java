package app.kit.sync;

import sync.model.SyncQuery;

import app.medication.Medication;
import app.core.MedicineApp;

import c.e.a.sync.SyncClient;

import drabefen.core.log.OperationLog;
import drabefen.core.util.Callback;

import rx.Observable;
import rx.functions.Func1;

/**
 * Syncs the query's large fields through syncLargeFields. These are the fields counted as
 * out_large_fields. The query is passed to reduce together with a PushStepCallback bound to this step's
 * store.
 */
class PushStep implements Func1<SyncQuery, Observable<SyncQuery>> {

    final String userId;
    final Medication kit;
    final OperationLog log;
    final Callback callback;
    final StateStore store;
    final SyncClient syncClient;

    PushStep(String userId,
             Medication kit,
             OperationLog log,
             Callback callback,
             StateStore store,
             SyncClient syncClient) {
        this.userId = userId;
        this.kit = kit;
        this.log = log;
        this.callback = callback;
        this.store = store;
        this.syncClient = syncClient;
    }

    @Override
    public Observable<SyncQuery> call(SyncQuery query) {
        try {
            return MedicineApp.getSyncManager(userId)
                .syncLargeFields(kit.getForm(), query.largeFields, log, callback)
                .reduce(query, new PushStepCallback(this));
        } catch (Exception e) {
            return Observable.error(e);
        }
    }
}
