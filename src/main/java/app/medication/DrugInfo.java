/*
 * Holds the descriptive data of one drug (name, category, dosage form, barcode, prescription flag
 * and notes), set once in the constructor and read through getters; toString builds a display
 * label from the name and dosage form.
 */
package app.medication;

public class DrugInfo {
    private final String name;
    private final String category;
    private final String dosageForm;
    private final String barcode;
    /**
     * Unlike the fields above, these two are not final, though no method of this class changes
     * them after construction.
     */
    private boolean prescriptionRequired;
    private String notes;

    public DrugInfo(String name, String category, String dosageForm, boolean prescriptionRequired, String notes, String barcode) {
        this.name = name;
        this.category = category;
        this.dosageForm = dosageForm;
        this.barcode = barcode;
        this.prescriptionRequired = prescriptionRequired;
        this.notes = notes;

    }

    public String getCategory() {
        return category;
    }

    public String getDosageForm() {
        return dosageForm;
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
        // A null or empty dosage form shows only the name. Otherwise the result looks like "X
        // (Y)".
        return dosageForm == null || "".equals(dosageForm) ? name : String.format("%s (%s)", name, dosageForm);
    }
}
