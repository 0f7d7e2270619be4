// Stand-in for the platform's BosQueryHelper: the users (bos_user) in the store.
package kd.tdc.tdcs.bussiness.infrastructure.client.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class BosQueryHelper {

    private BosQueryHelper() {
    }

    public static DynamicObject[] queryBosUserByFilters(QFilter[] filters) {
        return Store.query("bos_user", filters, "id").toArray(new DynamicObject[0]);
    }

    /** The user of the id, or null. */
    public static DynamicObject queryBosUser(Object id) {
        return Store.load("bos_user", id);
    }
}
