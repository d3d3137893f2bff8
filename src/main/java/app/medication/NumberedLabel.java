/*
 * Immutable pair of an integer id and a label string, both fixed at construction and read through
 * getters.
 */
package app.medication;

public class NumberedLabel {
    private final int id;
    private final String label;

    public NumberedLabel(int id, String label) {

        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
