// Stand-in for the platform's AbstractFormDataModel: the form model's base, with batch row creation.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Appends one row per row of the setter, with the setter's fields filled. */
    public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    /** The rows of an entry (the same as getEntryEntity). */
    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }
}
