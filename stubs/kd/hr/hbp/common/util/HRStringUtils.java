/*
 * Stand-in for the HR base platform's string helpers: null-safe checks and comparisons.
 */
package kd.hr.hbp.common.util;

public class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean equals(String one, String other) {
        return one == null ? other == null : one.equals(other);
    }

    /** The part from start to end, clipped to the text; null for null. */
    public static String substring(String text, int start, int end) {
        if (text == null) {
            return null;
        }
        int to = Math.min(end, text.length());
        return start >= to ? "" : text.substring(start, to);
    }
}
