package app.util;

/**
 * Shared string helpers of the data classes: one step of a field-wise hash code and a two-part concatenation.
 */
public final class StringFormat {
    private StringFormat() {
    }

    /** Adds s's hash to the running result r, then multiplies by m (31 for the next field). */
    public static int hashStep(String s, int r, int m) {
        return (s.hashCode() + r) * m;
    }

    public static String concat(String a, String b) {
        return a + b;
    }
}
