// Stand-in for the platform's HRBaseServiceHelper: queries (the selected properties), loads and saves the rows of
// one entity in the store.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Store;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** The rows that pass the filters, with the selected properties and id. */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    /** The rows that pass the filters, with the selected properties and id, sorted by "field [desc], ...". */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Store.select(Store.query(entityName, filters, orderBy), selectFields).toArray(new DynamicObject[0]);
    }

    /** The row of the id, with its entries; null when there is none. */
    public DynamicObject queryOne(Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return Store.load(entityName, pk);
    }

    /** A new empty row of the entity, not yet stored. */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Meta.type(entityName));
    }

    /** Saves the rows as they are. */
    public void update(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Store.save(row);
        }
    }
}
