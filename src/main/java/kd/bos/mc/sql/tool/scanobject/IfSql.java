package kd.bos.mc.sql.tool.scanobject;

import java.util.Collections;

import kd.bos.ksql.dom.stmt.SqlIfStmt;

/**
 * An IF statement. It changes no table itself; the statements of its true branch are made into
 * SqlObjects by the caller.
 */
public class IfSql extends SqlObject {

    IfSql(SqlIfStmt source) {
        super("IF", source, Collections.emptySet(), 0);
    }

    @Override
    public SqlIfStmt getSource() {
        return (SqlIfStmt) super.getSource();
    }
}
