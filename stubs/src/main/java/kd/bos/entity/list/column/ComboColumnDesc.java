// Stand-in for the platform's ComboColumnDesc: a list column of a combo field.
package kd.bos.entity.list.column;

public class ComboColumnDesc extends ColumnDesc {

    public ComboColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
