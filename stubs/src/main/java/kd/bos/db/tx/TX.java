/*
 * Stands in for the platform's transaction scope factory.
 */
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    /**
     * Starts a new transaction on this thread, independent of any the thread already holds; the
     * database calls of this thread use it until the handle is closed.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
