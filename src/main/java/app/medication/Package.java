package app.medication;

import java.util.Collection;

/**
 * Fixed package data. items is kept as given, not copied, and price may be null.
 */
public class Package {
    private final int id;
    private final int quantity;
    private final Integer price;
    private final String name;
    private final String description;
    private final Collection<PackageItem> items;

    public Package(int id, int quantity, Integer price, String name, String description, Collection<PackageItem> items) {

        this.id = id;
        this.quantity = quantity;
        this.price = price;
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

    public int getQuantity() {
        return quantity;
    }

    public String getName() {
        return name;
    }

    public Integer getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * name is final but count can be changed; count may also be null.
     */
    public static class PackageItem {
        public PackageItem(String name, Integer quantity) {

            this.name = name;
            this.count = quantity;
        }

        public final String name;
        public Integer count;
    }
}
