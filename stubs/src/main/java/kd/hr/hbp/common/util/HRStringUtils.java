// Stand-in for the platform's HRStringUtils.
package kd.hr.hbp.common.util;

public final class HRStringUtils {

    private HRStringUtils() {
    }

    /** Compares a value (such as a map's) with a text by its text. */
    public static boolean equals(Object a, String b) {
        return a == null ? b == null : String.valueOf(a).equals(b);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
