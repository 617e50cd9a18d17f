/*
 * Turns one KSQL statement into a SqlObject. IF statements become IfSql with cost 0. For UPDATE,
 * DELETE, INSERT, ALTER and CREATE INDEX, the target table is taken from the JSqlParser statement,
 * stripped of quotes and brackets, upper-cased, and paired with a per-row cost that
 * SqlObject.estimator multiplies by the largest big table's rows. An UPDATE target given as an
 * alias is first resolved against its FROM item and joins. Any other statement, or null input,
 * yields null.
 */
package kd.bos.mc.sql.tool.scanobject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.create.index.CreateIndex;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.update.Update;

/**
 * Makes the SqlObject for a KSQL statement: IF statements and the statements that change a
 * table's rows or structure (UPDATE, DELETE, INSERT, ALTER TABLE, CREATE INDEX). Other statements
 * give null.
 */
public class SqlObjectCreator {

    /**
     * Estimated cost per row in microseconds, by kind of statement.
     */
    private static final long UPDATE_COST = 20;
    /**
     * Example: a DELETE on a table of 1,000,000 rows estimates 1,000,000 × 20 µs / 1000 = 20,000
     * ms.
     */
    private static final long DELETE_COST = 20;
    private static final long INSERT_COST = 10;
    private static final long ALTER_COST = 30;
    private static final long INDEX_COST = 15;

    private SqlObjectCreator() {
    }

    public static SqlObject createSqlObject(SqlStmt sqlStmt) {
        // IF is checked before the statement kinds; its source is kept whole, and it changes no
        // table itself.
        if (sqlStmt instanceof SqlIfStmt) {
            IfSql ifSql = new IfSql((SqlIfStmt) sqlStmt);
            ifSql.setSql(sqlStmt.toString());
            return ifSql;
        }
        // A null sqlStmt leaves statement null, so every instanceof test fails and null is
        // returned.
        Statement statement = sqlStmt == null ? null : sqlStmt.getStatement();
        if (statement instanceof Update) {
            Update update = (Update) statement;
            return create("UPDATE", sqlStmt, updateTarget(update), UPDATE_COST);
        }
        if (statement instanceof Delete) {
            return create("DELETE", sqlStmt, ((Delete) statement).getTable(), DELETE_COST);
        }
        if (statement instanceof Insert) {
            return create("INSERT", sqlStmt, ((Insert) statement).getTable(), INSERT_COST);
        }
        if (statement instanceof Alter) {
            return create("ALTER", sqlStmt, ((Alter) statement).getTable(), ALTER_COST);
        }
        if (statement instanceof CreateIndex) {
            return create("CREATE INDEX", sqlStmt, ((CreateIndex) statement).getTable(), INDEX_COST);
        }
        return null;
    }

    private static SqlObject create(String name, SqlStmt sqlStmt, Table table, long microsPerRow) {
        // A statement whose table is null still gets an object, with an empty changed-table set.
        Collection<String> tables = table == null ? Collections.emptySet()
                : Collections.singleton(bareName(table.getName()));
        SqlObject sqlObject = new SqlObject(name, sqlStmt, tables, microsPerRow);
        sqlObject.setSql(sqlStmt.toString());
        return sqlObject;
    }

    /**
     * The updated table; in "UPDATE A SET ... FROM T_X A JOIN ..." the alias is resolved to T_X.
     */
    private static Table updateTarget(Update update) {
        Table target = update.getTable();
        // A target that has its own alias, as in "UPDATE T_X A SET ...", is already the real
        // table. A null target is returned as is.
        if (target == null || target.getAlias() != null) {
            return target;
        }
        // Search order is FROM item, then start joins, then joins, and the first match wins. In
        // "UPDATE A SET F=1 FROM T_X A", target "A" resolves to T_X.
        Table aliased = aliasOf(update.getFromItem(), target.getName());
        if (aliased == null) {
            aliased = aliasOf(update.getStartJoins(), target.getName());
        }
        if (aliased == null) {
            aliased = aliasOf(update.getJoins(), target.getName());
        }
        // With no matching alias, the target name is kept as written.
        return aliased == null ? target : aliased;
    }

    private static Table aliasOf(List<Join> joins, String alias) {
        if (joins != null) {
            for (Join join : joins) {
                Table table = aliasOf(join.getRightItem(), alias);
                if (table != null) {
                    return table;
                }
            }
        }
        return null;
    }

    private static Table aliasOf(FromItem item, String alias) {
        // Only plain tables match; an aliased subquery is not a Table. Both sides go through
        // bareName, so alias [a] matches target A.
        if (item instanceof Table && item.getAlias() != null
                && bareName(item.getAlias().getName()).equals(bareName(alias))) {
            return (Table) item;
        }
        return null;
    }

    private static String bareName(String name) {
        // Removes double quotes, backticks and square brackets, then upper-cases with Locale.ROOT
        // so the result does not depend on the default locale. For example, `t_x` becomes T_X.
        return name.replaceAll("[\"`\\[\\]]", "").toUpperCase(Locale.ROOT);
    }
}
