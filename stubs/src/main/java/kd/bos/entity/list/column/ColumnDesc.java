// Stand-in for the platform's ColumnDesc: a column of a list, bound to a field path of the list's entity.
package kd.bos.entity.list.column;

public class ColumnDesc {

    private final String key;
    private final String fieldKey;

    public ColumnDesc(String key, String fieldKey) {
        this.key = key;
        this.fieldKey = fieldKey;
    }

    public String getKey() {
        return key;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
