/*
 * Checked exception for a sync root with an invalid subscription; rootName keeps the root's name.
 */
package sync.error;

public class InvalidSubscriptionException extends Exception {

    public final String rootName;

    public InvalidSubscriptionException(String rootName) {
        super(String.format("Invalid subscription for SyncRoot %s", rootName));
        this.rootName = rootName;
    }

}
