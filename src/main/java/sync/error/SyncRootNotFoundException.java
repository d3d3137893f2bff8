/*
 * Checked exception for a sync root that does not exist; rootName keeps its name.
 */
package sync.error;

public class SyncRootNotFoundException extends Exception {
    public final String rootName;

    public SyncRootNotFoundException(String rootName) {
        super(String.format("SyncRoot %s was not found", rootName));
        this.rootName = rootName;
    }

}
