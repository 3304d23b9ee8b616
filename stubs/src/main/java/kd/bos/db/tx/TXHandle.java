/* Stand-in for the host platform: a transaction handle; the stand-in's statements commit at once, so a rollback mark
 * changes nothing. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
