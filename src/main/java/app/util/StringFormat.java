package app.util;

/**
 * Shared string helpers of the data classes: one step of a field-wise hash code and a two-part concatenation.
 */
public final class StringFormat {
    private StringFormat() {
    }

    /** Adds value's hash to the running hash, then multiplies by multiplier (31 for the next field). */
    public static int hashStep(String value, int hash, int multiplier) {
        return (value.hashCode() + hash) * multiplier;
    }

    public static String concat(String prefix, String suffix) {
        return prefix + suffix;
    }
}
