/*
 * Checked exception for a sync root that cannot be accessed; rootName keeps its name.
 */
package sync.error;

public class SyncRootAccessException extends Exception {
    public final String rootName;

    public SyncRootAccessException(String rootName) {
        super(String.format("No access to SyncRoot %s", rootName));
        this.rootName = rootName;
    }

}
