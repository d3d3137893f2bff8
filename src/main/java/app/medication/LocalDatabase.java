package app.medication;

/**
 * Its title and id come from the base class. isLocal always returns true here.
 */
public class LocalDatabase extends SharedDatabase {
    private String russiaName;

    public LocalDatabase(int sharedId, String russiaName, int titleRes) {
        super(sharedId, titleRes);
        this.russiaName = russiaName;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    /**
     * Returns the string passed as russiaName.
     */
    public String getName() {
        return russiaName;
    }
}
