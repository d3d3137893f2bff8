package app.kit.sync;

import sync.model.SyncQuery;

import app.medication.Medication;
import app.core.MedicineApp;

import c.e.a.sync.SyncClient;

import drabefen.core.log.OperationLog;
import drabefen.core.util.Callback;

import f.c_2;
import f.k.e_2;

/**
 * Syncs the query's exclusions through syncLargeFields. These are the fields counted as
 * out_large_fields. The query is passed to q together with a PushStepCallback bound to this step's
 * store.
 */
class PushStep implements e_2<SyncQuery, c_2<SyncQuery>> {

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
    public c_2<SyncQuery> f(SyncQuery query) {
        try {
            return MedicineApp.getSyncManager(userId)
                .syncLargeFields(kit.getId(), query.exclusions, log, callback)
                .q(query, new PushStepCallback(this));
        } catch (Exception e) {
            return c_2.f(e);
        }
    }
}
