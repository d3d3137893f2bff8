/*
 * Contract by which StateStore and the sync roots read, write, save and delete one node by path.
 */
package app.kit.sync;

import java.util.Collection;

public interface Syncable {

    Object getValue(String path) throws FieldNotFoundException;
    boolean needsResync();
    Collection<String> flush();
    void setValue(String key, Object value) throws FieldNotFoundException;
    void onRemoteDeleted();
    String getKey();
}
