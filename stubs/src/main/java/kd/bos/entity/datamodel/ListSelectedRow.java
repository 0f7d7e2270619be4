// Stand-in for the platform's ListSelectedRow: a row selected in a list, known by its primary key.
package kd.bos.entity.datamodel;

import java.io.Serializable;
import java.util.Objects;

public class ListSelectedRow implements Serializable {

    private final Object primaryKeyValue;
    private String name;
    private String billNo;
    private int rowKey;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /** The index of the row in the list's current page. */
    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    /** Rows are the same when their primary keys read the same, whatever their number type. */
    @Override
    public boolean equals(Object other) {
        return other instanceof ListSelectedRow
                && Objects.equals(String.valueOf(primaryKeyValue), String.valueOf(((ListSelectedRow) other).primaryKeyValue));
    }

    @Override
    public int hashCode() {
        return String.valueOf(primaryKeyValue).hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
