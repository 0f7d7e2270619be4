// Stand-in for the platform's HRInteDateTimeUtil: formats a date field's value for the user; a value with a
// time of day shows it.
package kd.hr.hbp.common.util;

import java.util.Date;

public final class HRInteDateTimeUtil {

    private HRInteDateTimeUtil() {
    }

    public static String formatDate(String entityId, String fieldKey, Date date) {
        if (date == null) {
            return "";
        }
        boolean dayOnly = HRDateTimeUtils.truncateDate(date).equals(date);
        return HRDateTimeUtils.format(date, dayOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss");
    }
}
