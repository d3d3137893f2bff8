/*
 * Accumulator for PushStep's reduce: each large-field criterion goes through
 * KitSyncer.applyRemoteChange with the step's store, form, client and log, and the same query is
 * returned unchanged.
 */
package app.kit.sync;

import sync.model.Criterion;
import sync.model.SyncQuery;

import rx.functions.Func2;

class PushStepCallback implements Func2 {

    final PushStep pushStep;

    PushStepCallback(PushStep pushStep) {
        this.pushStep = pushStep;
    }

    @Override
    public Object call(Object query, Object criterion) {
        return applyChange((SyncQuery) query, (Criterion) criterion);
    }

    public SyncQuery applyChange(SyncQuery query, Criterion criterion) {
        KitSyncer.applyRemoteChange(criterion, pushStep.store, pushStep.kit.getForm(), pushStep.syncClient, pushStep.log);
        return query;
    }
}
