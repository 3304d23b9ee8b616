/* Stand-in for the host platform: a transaction handle; the stand-in's statements commit at once, so a rollback is
 * only marked. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
    }
}
