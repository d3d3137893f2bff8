/*
 * Immutable holder for one sync request: the root name, conflict names, match criteria and
 * large-field criteria. Each collection is kept exactly as passed, without copying.
 */
package sync.model;

import java.util.Collection;

public class SyncQuery {
    public final String syncRoot;
    public final Collection<String> conflicts;
    public final Collection<Criterion> criteria;
    public final Collection<Criterion> largeFields;

    public SyncQuery(String syncRoot, Collection<String> conflicts, Collection<Criterion> criteria, Collection<Criterion> largeFields) {
        this.syncRoot = syncRoot;
        this.conflicts = conflicts;
        this.criteria = criteria;
        this.largeFields = largeFields;
    }
}
