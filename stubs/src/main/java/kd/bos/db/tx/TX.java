/* Stand-in for the host platform: opens transactions. */
package kd.bos.db.tx;

public class TX {
    public static TXHandle required(String name) {
        return new TXHandle();
    }

    /**
     * Gives the same inert handle as required; on the platform requiresNew runs in a transaction
     * of its own, apart from any already open.
     */
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
