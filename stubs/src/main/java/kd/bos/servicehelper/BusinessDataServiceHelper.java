// Stand-in for the platform's BusinessDataServiceHelper: loads whole rows (with entries and references) from
// the in-memory store; the property lists are not needed here, every property is loaded.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** The row of the id; null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return Store.load(entity, pk);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Store.query(entity, filters, null).toArray(new DynamicObject[0]);
    }

    /** The rows that pass the filters, by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : Store.query(entity, filters, null)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }
}
