package kd.bos.ksql.dom.stmt;

import net.sf.jsqlparser.statement.IfElseStatement;
import net.sf.jsqlparser.statement.Statement;

/**
 * Stands in for the platform's KSQL statement node: a thin wrapper over a statement parsed by
 * JSqlParser.
 */
public class SqlStmt {

    private final Statement statement;

    public SqlStmt(Statement statement) {
        this.statement = statement;
    }

    /**
     * The node for a parsed statement: an IF statement gives a SqlIfStmt.
     */
    public static SqlStmt of(Statement statement) {
        if (statement instanceof IfElseStatement) {
            return new SqlIfStmt((IfElseStatement) statement);
        }
        return new SqlStmt(statement);
    }

    public Statement getStatement() {
        return statement;
    }

    @Override
    public String toString() {
        return String.valueOf(statement);
    }
}
