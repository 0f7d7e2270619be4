// Stand-in for the platform's MainEntityType: the type of a form's or entity's main data, from its metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, String displayName) {
        super(name, displayName);
    }

    /** Every field by name, the header's and those of its entries (at any depth); entries themselves too. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (DynamicProperty property : type.properties()) {
            fields.putIfAbsent(property.getName(), property);
            if (property.getEntryType() != null) {
                collect(property.getEntryType(), fields);
            }
        }
    }
}
