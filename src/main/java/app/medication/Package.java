package app.medication;

import java.util.Collection;

/**
 * Fixed package data. items is kept as given, not copied, and remoteId may be null.
 */
public class Package {
    private final int id;
    private final int kitId;
    private final Integer remoteId;
    private final String name;
    private final String description;
    private final Collection<PackageItem> items;

    public Package(int id, int kitId, Integer remoteId, String name, String description, Collection<PackageItem> items) {

        this.id = id;
        this.kitId = kitId;
        this.remoteId = remoteId;
        this.name = name;
        this.description = description;
        this.items = items;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public Collection<PackageItem> getItems() {
        return items;
    }

    public int getKitId() {
        return kitId;
    }

    public String getName() {
        return name;
    }

    public Integer getRemoteId() {
        return remoteId;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * name is final but remoteId can be changed; remoteId may also be null.
     */
    public static class PackageItem {
        public PackageItem(String name, Integer remoteId) {

            this.name = name;
            this.remoteId = remoteId;
        }

        public final String name;
        public Integer remoteId;
    }
}
