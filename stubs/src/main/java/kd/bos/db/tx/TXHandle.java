/*
 * Stands in for the platform's transaction handle: one connection without auto-commit, committed on
 * close unless marked for rollback.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private final Connection connection;

    private boolean rollback;

    TXHandle() {
        try {
            connection = DB.openConnection();
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        OPEN.get().push(this);
    }

    /**
     * The connection of the innermost transaction open on this thread, or null.
     */
    public static Connection currentConnection() {
        TXHandle handle = OPEN.get().peek();
        return handle == null ? null : handle.connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        OPEN.get().remove(this);
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
