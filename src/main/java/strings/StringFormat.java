package strings;

/**
 * Progress text helper: prefix, done count, separator, total (e.g. "… · 3/10").
 */
public final class StringFormat {
    private StringFormat() {
    }

    public static String format(int done, int total, String prefix, String sep) {
        return prefix + done + sep + total;
    }
}
