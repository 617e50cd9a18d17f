package kd.bos.mc.sql.parser;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.mc.sql.tool.scanobject.SqlObject;
import kd.bos.mc.sql.tool.scanobject.SqlObjectCreator;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;

/**
 * Creates the SQL parser: the text is parsed with JSqlParser into KSQL statements, and each
 * statement of interest becomes a SqlObject.
 */
public class ParserFactory {

    private ParserFactory() {
    }

    public static ISqlParser createParser() {
        return sql -> {
            List<SqlObject> result = new ArrayList<>();
            for (Statement statement : CCJSqlParserUtil.parseStatements(sql)) {
                SqlObject sqlObject = SqlObjectCreator.createSqlObject(SqlStmt.of(statement));
                if (sqlObject != null) {
                    result.add(sqlObject);
                }
            }
            return result;
        };
    }
}
