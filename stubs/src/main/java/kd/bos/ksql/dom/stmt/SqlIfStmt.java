package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.statement.Block;
import net.sf.jsqlparser.statement.IfElseStatement;
import net.sf.jsqlparser.statement.Statement;

/**
 * Stands in for the platform's KSQL IF statement node: trueStmtList holds the statements run when
 * the condition holds (each statement of a BEGIN ... END block, or the single statement).
 */
public class SqlIfStmt extends SqlStmt {

    @SuppressWarnings("rawtypes")
    public List trueStmtList = new ArrayList();

    @SuppressWarnings("unchecked")
    public SqlIfStmt(IfElseStatement statement) {
        super(statement);
        Statement then = statement.getIfStatement();
        if (then instanceof Block) {
            if (((Block) then).getStatements() != null) {
                for (Statement inner : ((Block) then).getStatements()) {
                    trueStmtList.add(SqlStmt.of(inner));
                }
            }
        } else if (then != null) {
            trueStmtList.add(SqlStmt.of(then));
        }
    }
}
