package sync.model;

public class ObservedCriterion extends Criterion {

    /**
     * The ValueSource itself becomes the criterion value. useOperation is always false.
     */
    public ObservedCriterion(String key, ObservedCriterion.ValueSource source) {
        super(key, source, false);
    }

    /**
     * Matches the source's current value, as a plain criterion holding it would.
     */
    @Override
    public boolean matches(Object donorValue) {
        return new Criterion(key, value == null ? null : ((ValueSource) value).getValue(), useOperation).matches(donorValue);
    }

    public interface ValueSource {
        String getValue();
    }

}
