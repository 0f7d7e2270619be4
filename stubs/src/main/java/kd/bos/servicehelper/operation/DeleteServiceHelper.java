// Stand-in for the platform's DeleteServiceHelper: deletes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import standin.Store;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes the rows that pass the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (Long id : Store.ids(entity, filters)) {
            Store.delete(entity, id);
            count++;
        }
        return count;
    }
}
