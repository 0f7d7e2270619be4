// Stand-in for the platform's DynamicObjectCollection: the rows of an entry, or the rows of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType rowType;

    /** A free list of rows, of no particular type. */
    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    /** The row type; for a free list, the type of its first row. */
    public DynamicObjectType getDynamicObjectType() {
        return rowType != null || isEmpty() ? rowType : get(0).getDataEntityType();
    }

    /** Appends a new empty row; it gets its id when the owner is saved. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
