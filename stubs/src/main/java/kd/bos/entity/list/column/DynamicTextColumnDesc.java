// Stand-in for the platform's DynamicTextColumnDesc: a list column of a text computed by the plugins, bound to no field.
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc extends ColumnDesc {

    public DynamicTextColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
