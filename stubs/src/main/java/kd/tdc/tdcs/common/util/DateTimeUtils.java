// Stand-in for the platform's DateTimeUtils: the current time of the user.
package kd.tdc.tdcs.common.util;

import java.util.Date;

public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /** Now, in the user's time zone (the stand-in has one zone). */
    public static Date getUserTimeZone() {
        return new Date();
    }
}
