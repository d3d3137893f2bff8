package app.kit.sync;

import sync.model.Criterion;
import sync.model.SyncQuery;

import rx.functions.Func2;

class PushStepCallback implements Func2 {

    final PushStep pushStep;

    PushStepCallback(PushStep pushStep) {
        this.pushStep = pushStep;
    }

    /**
     * Unchecked adapter: the first argument must be a SyncQuery and the second a Criterion, or the
     * casts throw ClassCastException.
     */
    @Override
    public Object call(Object o, Object o1) {
        final SyncQuery query = (SyncQuery) o;
        final Criterion criterion = (Criterion) o1;
        return applyChange(query, criterion);
    }

    /**
     * Writes into PushStep's store, the same store that syncAndPush saves later. Returns the
     * incoming query unchanged.
     */
    public SyncQuery applyChange(SyncQuery query, Criterion criterion) {
        final StateStore store = pushStep.store;
        final String kitId = pushStep.kit.getForm();
        KitSyncer.applyRemoteChange(criterion, store, kitId, pushStep.syncClient, pushStep.log);
        return query;
    }
}
