/*
 * Base for a named sync node whose key is the name alone or name/version: name items with version
 * 3 gives items/3. Subclasses supply entries().
 */
package sync.model;

import java.util.Collection;

public abstract class SyncNode {

    private String key;
    private final String name;
    private Integer version;

    protected SyncNode(String name, Integer version) {
        this.name = name;
        this.version = version;
        buildKey();
    }

    private void buildKey() {
        key = this.version != null ? (this.name + '/' + this.version) : this.name;
    }

    public abstract Collection<Criterion> entries();

    public Integer getVersion() {
        return version;
    }

    public String getKey() {
        return key;
    }

    /**
     * Rebuilds the key before calling onVersionChanged, so the hook sees the new key.
     */
    public void setVersion(Integer version) {
        this.version = version;
        buildKey();
        onVersionChanged();
    }

    protected abstract void onVersionChanged();
}
