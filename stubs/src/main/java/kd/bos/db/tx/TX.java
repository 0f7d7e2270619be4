// Stand-in for the platform's TX: opens a transaction over the in-memory store.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle("required");
    }

    public static TXHandle requiresNew() {
        return new TXHandle("requiresNew");
    }
}
