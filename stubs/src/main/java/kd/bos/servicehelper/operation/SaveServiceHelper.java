// Stand-in for the platform's SaveServiceHelper: saves rows into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Saves each row; new rows and entry rows get their ids. Returns the rows. */
    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Store.save(row);
        }
        return rows;
    }
}
