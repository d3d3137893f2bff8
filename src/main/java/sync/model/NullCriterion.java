package sync.model;

/**
 * With a null value this matches only a null donor value. useOperation is false.
 */
public class NullCriterion extends Criterion {
    public NullCriterion(String key) {
        super(key, null, false);
    }
}
