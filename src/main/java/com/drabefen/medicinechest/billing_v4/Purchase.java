/*
 * Immutable record of one product: its id, display texts, formatted price and whether it is
 * already owned. The constructor takes all five values, and the getters only return them, so
 * nothing changes after creation.
 */
package com.drabefen.medicinechest.billing_v4;

/**
 * One product as PurchaseAdapter shows it. The price is already formatted for display.
 */
public class Purchase {

    private final String productId;
    private final String title;
    private final String description;
    private final String price;
    /**
     * True when the product is already owned; fixed by the constructor.
     */
    private final boolean acquired;

    public Purchase(String productId, String title, String description, String price, boolean acquired) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.price = price;
        this.acquired = acquired;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public boolean isAcquired() {
        return acquired;
    }
}
