// Stand-in for the platform's HRBaseServiceHelper: loads the rows of one entity from the store.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** The whole rows that pass the filters, sorted by "field [desc], ...". */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }
}
