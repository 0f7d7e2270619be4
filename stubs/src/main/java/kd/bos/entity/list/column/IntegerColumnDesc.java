// Stand-in for the platform's IntegerColumnDesc: a list column of an integer field.
package kd.bos.entity.list.column;

public class IntegerColumnDesc extends ColumnDesc {

    public IntegerColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
