// Stand-in for the platform's HRDynamicObjectUtils.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /** Copies the values of the properties both rows have, except the id, from source to target. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (DynamicProperty property : source.getDataEntityType().properties()) {
            if (!"id".equals(property.getName()) && target.containsProperty(property.getName())) {
                target.set(property.getName(), source.get(property.getName()));
            }
        }
    }
}
