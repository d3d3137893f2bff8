package sync.model;

import java.util.Collection;

/**
 * Keeps the caller's collection itself, without copying it.
 */
public class KeyGroup {
    public final String group;
    public final Collection<String> keys;

    public KeyGroup(String group, Collection<String> keys) {
        this.group = group;
        this.keys = keys;
    }
}
