/*
 * Pairs an owner with a collection of users, stored exactly as passed, without copying.
 */
package sync.model;

import java.util.Collection;

public class KeyGroup {
    public final String owner;
    public final Collection<String> users;

    public KeyGroup(String owner, Collection<String> users) {
        this.owner = owner;
        this.users = users;
    }
}
