package sync.model;

public class ObservedCriterion extends Criterion {

    /**
     * The ValueSource itself becomes the criterion value. flag is always false.
     */
    public ObservedCriterion(String key, ObservedCriterion.ValueSource observer) {
        super(key, observer, false);
    }

    public interface ValueSource {
        String getValue();
    }

}
