package sync.model;

/**
 * Match rule for a single key. useOperation is stored as given and is not read by matches.
 */
public class Criterion {

    public final Boolean useOperation;
    public final String key;
    public final Object value;

    public Criterion(String key, Object value, Boolean useOperation) {
        this.key = key;
        this.value = value;
        this.useOperation = useOperation;
    }

    public boolean matches(Object donorValue) {
        // A null expected value matches only a null donor value. A null donor never matches a
        // non-null value.
        if (value == null)
            return donorValue == null;
        if (donorValue == null)
            return false;

        // doubles are compared with a relative tolerance
        if (value instanceof Double || donorValue instanceof Double) {
            // Both sides are parsed from their string form, so a non-numeric string on either side
            // throws NumberFormatException. this.value is used because the local double shadows
            // the field.
            double value = Double.parseDouble(this.value.toString());
            double donorValueDouble = Double.parseDouble(donorValue.toString());
            // A zero donor cannot be divided by, so the expected value must itself be within 0.001
            // of zero.
            if (donorValueDouble == 0) return Math.abs(value) < .001;
            // Example: 100.05 against 100 gives 1.0005 - 1 = 0.0005, which is under 0.001, so it
            // matches.
            return Math.abs(value / donorValueDouble - 1) < .001;
        }

        return value.equals(donorValue);
    }
}
