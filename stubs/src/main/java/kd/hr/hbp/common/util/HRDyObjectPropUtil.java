// Stand-in for the platform's HRDyObjectPropUtil: null-safe reads of a row.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDyObjectPropUtil {

    private HRDyObjectPropUtil() {
    }

    /** The row's name; "" for no row. */
    public static String getName(DynamicObject row) {
        return getString(row, "name");
    }

    /** The property's text; "" for no row or no value. */
    public static String getString(DynamicObject row, String property) {
        String value = row == null ? null : row.getString(property);
        return value == null ? "" : value;
    }

    /** The row's id; 0 for no row. */
    public static long getId(DynamicObject row) {
        return row == null ? 0L : row.getLong("id");
    }
}
