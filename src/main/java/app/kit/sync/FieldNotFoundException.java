/*
 * Checked exception thrown when a sync path matches no known field; its message carries that path.
 */
package app.kit.sync;

public class FieldNotFoundException extends Exception {

    public FieldNotFoundException(String key) {
        super("Field not found: " + key);
    }
}
