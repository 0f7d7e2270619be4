// Stand-in for the platform's MulBasedataDynamicObjectCollection: the value of a multi-select basedata (or
// attachment) field, one row per selected item, holding it in fbasedataid.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType) {
        super(rowType);
    }
}
