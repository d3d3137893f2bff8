/*
 * Declares a single refresh callback for components that can reload their content.
 */
package app.instruction.ui;

public interface Refreshable {
    void refresh();
}
