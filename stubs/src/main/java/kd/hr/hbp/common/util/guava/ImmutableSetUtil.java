// Stand-in for the platform's ImmutableSetUtil, over Guava's ImmutableSet.
package kd.hr.hbp.common.util.guava;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

public final class ImmutableSetUtil {

    private ImmutableSetUtil() {
    }

    @SafeVarargs
    public static <T> Set<T> of(T... items) {
        return ImmutableSet.copyOf(items);
    }
}
