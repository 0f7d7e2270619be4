// Stand-in for the platform's QueryServiceHelper: flat query rows from the in-memory store, one property per
// selected path and always the id (see standin.Store.rows).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Store.rows(entity, selectFields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Store.rows(entity, selectFields, filters, orderBy, 0);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
                                                int top) {
        return Store.rows(entity, selectFields, filters, orderBy, top);
    }

    /** The first row; null when none passes. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.rows(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.ids(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.load(entity, pk) != null;
    }

    /** The ids of the rows that pass the filters, sorted, at most top of them (all when top is not positive). */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.query(entity, filters, orderBy)) {
            if (top > 0 && ids.size() >= top) {
                break;
            }
            ids.add(row.getPkValue());
        }
        return ids;
    }
}
