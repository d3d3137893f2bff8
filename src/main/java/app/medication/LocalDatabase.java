/*
 * A SharedDatabase that reports isLocal as true and also keeps a name string beside the id and
 * title resource stored by the parent.
 */
package app.medication;

public class LocalDatabase extends SharedDatabase {
    private String name;

    public LocalDatabase(int sharedId, String name, int titleRes) {
        super(sharedId, titleRes);
        this.name = name;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    /**
     * Returns the string passed as name.
     */
    public String getName() {
        return name;
    }
}
