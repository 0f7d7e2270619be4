// Stand-in for the platform's kd.bos.dataentity.utils.ObjectUtils.
package kd.bos.dataentity.utils;

import java.util.Objects;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }
}
