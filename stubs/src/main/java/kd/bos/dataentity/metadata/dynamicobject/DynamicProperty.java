// Stand-in for the platform's DynamicProperty: one field of an entity type, read from metadata/<id>.json.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicProperty implements Serializable {

    private final String name;
    /** text, int, long, decimal, date, boolean, basedata, combo or entry */
    private final String kind;
    /** the target entity of a basedata field */
    private final String refEntity;
    /** the row type of an entry */
    private final DynamicObjectType entryType;
    private final Object defaultValue;
    private final LocaleString displayName;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType entryType,
                           Object defaultValue, String displayName) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.entryType = entryType;
        this.defaultValue = defaultValue;
        this.displayName = new LocaleString(displayName);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
