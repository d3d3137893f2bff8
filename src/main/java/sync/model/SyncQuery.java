package sync.model;

import java.util.Collection;

/**
 * Fields keep the caller's collections as passed, so later changes by the caller are visible here.
 */
public class SyncQuery {
    public final String group;
    public final Collection<String> names;
    public final Collection<Criterion> criteria;
    public final Collection<Criterion> exclusions;

    public SyncQuery(String group, Collection<String> names, Collection<Criterion> criteria, Collection<Criterion> exclusions) {
        this.group = group;
        this.names = names;
        this.criteria = criteria;
        this.exclusions = exclusions;
    }
}
