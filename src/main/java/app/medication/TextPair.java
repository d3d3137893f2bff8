/*
 * Immutable holder for two strings read back through getFirst and getSecond, with no null checks.
 */
package app.medication;

public class TextPair {
    public TextPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    private final String first;
    private final String second;

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}
