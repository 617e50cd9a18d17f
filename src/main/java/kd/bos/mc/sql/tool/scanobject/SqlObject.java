package kd.bos.mc.sql.tool.scanobject;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * 解析后的一条SQL：来源语句、它修改的表，以及与之匹配的大表。
 * The run time is estimated from the rows of its largest big table and a per-row cost that
 * depends on the kind of statement.
 */
public class SqlObject {

    private String name;

    private String sql;

    private final Object source;

    private final Collection<String> manipulationTable;

    /**
     * Estimated cost per row, in microseconds.
     */
    private final long microsPerRow;

    private List<String> bigTableNames;

    private List<BigTable> bigTables;

    SqlObject(String name, Object source, Collection<String> manipulationTable, long microsPerRow) {
        this.name = name;
        this.source = source;
        this.manipulationTable = Collections.unmodifiableSet(new LinkedHashSet<>(manipulationTable));
        this.microsPerRow = microsPerRow;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * The KSQL statement this object was made from.
     */
    public Object getSource() {
        return source;
    }

    /**
     * Upper-case names, without schema or quotes, of the tables the statement changes.
     */
    public Collection<String> getManipulationTable() {
        return manipulationTable;
    }

    public List<String> getBigTableNames() {
        return bigTableNames;
    }

    public void setBigTableNames(List<String> bigTableNames) {
        this.bigTableNames = bigTableNames;
    }

    public List<BigTable> getBigTables() {
        return bigTables;
    }

    public void setBigTables(List<BigTable> bigTables) {
        this.bigTables = bigTables;
    }

    /**
     * The big table with the most rows among those the statement changes, or null.
     */
    public BigTable getBigTable() {
        if (bigTables == null) {
            return null;
        }
        return bigTables.stream().filter(Objects::nonNull)
                .max(Comparator.comparing(SqlObject::rowsOf)).orElse(null);
    }

    /**
     * Rows of the big table, 0 when there is none.
     */
    public BigInteger getRows() {
        BigTable bigTable = getBigTable();
        return bigTable == null ? BigInteger.ZERO : rowsOf(bigTable);
    }

    /**
     * Estimated run time in milliseconds: rows times the per-row cost of the statement kind.
     */
    public BigInteger estimator() {
        return getRows().multiply(BigInteger.valueOf(microsPerRow)).divide(BigInteger.valueOf(1000));
    }

    private static BigInteger rowsOf(BigTable bigTable) {
        return bigTable.getRows() == null ? BigInteger.ZERO : bigTable.getRows();
    }
}
