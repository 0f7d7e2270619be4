// Stand-in for the platform's kd.bos.orm.util.StringUtils.
package kd.bos.orm.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** Whether two paths are the same, ignoring case and surrounding blanks (both null counts too). */
    public static boolean pathEquals(String a, String b) {
        return a == null ? b == null : b != null && a.trim().equalsIgnoreCase(b.trim());
    }
}
