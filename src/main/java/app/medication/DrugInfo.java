package app.medication;

/**
 * Read-only drug data. None of the fields is checked for null.
 */
public class DrugInfo {
    private final String name;
    private final String form;
    private final String manufacturer;
    private final String barcode;
    private boolean prescriptionRequired;
    private String notes;

    public DrugInfo(String name, String form, String manufacturer, boolean prescriptionRequired, String notes, String barcode) {
        this.name = name;
        this.form = form;
        this.manufacturer = manufacturer;
        this.barcode = barcode;
        this.prescriptionRequired = prescriptionRequired;
        this.notes = notes;

    }

    public String getForm() {
        return form;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getName() {
        return name;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getNotes() {
        return notes;
    }

    public boolean isPrescriptionRequired() {
        return prescriptionRequired;
    }

    @Override
    public String toString() {
        // A null or empty manufacturer shows only the name. Otherwise the result looks like "X
        // (Y)".
        return manufacturer == null || "".equals(manufacturer) ? name : String.format("%s (%s)", name, manufacturer);
    }
}
