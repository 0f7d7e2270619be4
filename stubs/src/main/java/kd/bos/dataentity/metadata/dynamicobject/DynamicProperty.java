// Stand-in for the platform's DynamicProperty: one field of an entity type, read from metadata/<id>.json.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {

    private final String name;
    /**
     * text, int, long, decimal, date, boolean, basedata, combo, mulcombo, mulbasedata, attachment, multilang
     * or entry
     */
    private final String kind;
    /** the target entity of a basedata, mulbasedata or attachment field */
    private final String refEntity;
    /** the row type of an entry, or of the rows of a mulbasedata or attachment field */
    private final DynamicObjectType itemType;
    private final Object defaultValue;
    private final LocaleString displayName;
    private boolean mustInput;
    private boolean dbIgnore;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType itemType,
                           Object defaultValue, String displayName) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
        this.defaultValue = defaultValue;
        this.displayName = new LocaleString(displayName);
    }

    @Override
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

    /** The row type of an entry; null for any other field. */
    public DynamicObjectType getEntryType() {
        return "entry".equals(kind) ? itemType : null;
    }

    /** The row type of an entry or of a multi-select field (rows with fbasedataid); null for others. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** A multi-select basedata field: mulbasedata or attachment. */
    public boolean isMulBasedata() {
        return "mulbasedata".equals(kind) || "attachment".equals(kind);
    }

    /** Whether the field must be filled in (metadata "mustInput"). */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Whether the database does not keep it (an entry the form fills itself; metadata "dbIgnore"). */
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** The default value of a field; of an entry, the number of rows a new row of its parent gets. */
    public Object getDefaultValue() {
        return defaultValue;
    }
}
