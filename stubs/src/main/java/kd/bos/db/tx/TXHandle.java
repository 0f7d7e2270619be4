// Stand-in for the platform's TXHandle: a transaction over the in-memory store. It keeps the store as it was
// when opened; closing it after markRollback (and no commit) puts the store back, else what was written stays.
package kd.bos.db.tx;

import standin.Host;
import standin.Store;

public class TXHandle implements AutoCloseable {

    private final String kind;
    private final Object snapshot = Store.snapshot();
    private boolean rollback;
    private boolean committed;
    private boolean closed;

    TXHandle(String kind) {
        this.kind = kind;
    }

    public void markRollback() {
        rollback = true;
    }

    public void commit() {
        if (!rollback && !closed) {
            committed = true;
            Host.effect("tx: " + kind + " committed");
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (rollback && !committed) {
            Store.restore(snapshot);
            Host.effect("tx: " + kind + " rolled back");
        }
    }
}
