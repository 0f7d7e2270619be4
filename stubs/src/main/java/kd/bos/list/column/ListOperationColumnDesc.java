// Stand-in for the platform's ListOperationColumnDesc: a list's operation column; its cells are the
// column's items (List<OperationColItem>).
package kd.bos.list.column;

import kd.bos.entity.list.column.ColumnDesc;

public class ListOperationColumnDesc extends ColumnDesc {

    public ListOperationColumnDesc(String key) {
        super(key, key);
    }
}
