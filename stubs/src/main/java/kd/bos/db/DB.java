/*
 * Stands in for the platform's database access: every route leads to one embedded in-memory H2
 * database, created from the schema files at first use. SQL runs as written, with the parameters
 * as passed; inside a transaction (TX) the thread's calls share its connection.
 */
package kd.bos.db;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TXHandle;

public class DB {

    private static final String URL = "jdbc:h2:mem:mc;DB_CLOSE_DELAY=-1;MODE=MySQL";

    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private static boolean created;

    private DB() {
    }

    @FunctionalInterface
    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    public static synchronized Connection openConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(URL, "sa", "");
        if (!created) {
            created = true;
            for (String script : SchemaLoader.scripts()) {
                RunScript.execute(connection, new StringReader(script));
            }
        }
        return connection;
    }

    private static <T> T work(String sql, Work<T> work) {
        try {
            Connection tx = TXHandle.currentConnection();
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection connection = openConnection()) {
                return work.run(connection);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [SQL: " + sql + "]", e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value instanceof SqlParameter) {
                SqlParameter p = (SqlParameter) value;
                ps.setObject(i + 1, p.getValue(), p.getDbType());
            } else if (value instanceof Date && !(value instanceof java.sql.Date)) {
                ps.setTimestamp(i + 1, new Timestamp(((Date) value).getTime()));
            } else if (value instanceof Enum) {
                ps.setString(i + 1, ((Enum<?>) value).name());
            } else {
                ps.setObject(i + 1, value);
            }
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /**
     * Returns whether the statement changed any row.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return work(sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                return !ps.execute() && ps.getUpdateCount() > 0;
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return work(sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return work(sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, (Object[]) null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, SqlParameter[] params) {
        return queryDataSet(algoKey, route, sql, (Object[]) params);
    }

    /**
     * Reads all rows into a data set whose fields are the result columns (by label).
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1), dataType(md.getColumnType(i + 1)));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = read(rs, i + 1, fields[i].getDataType());
                }
                rows.add(row);
            }
            return new DataSet(new RowMeta(fields), rows);
        });
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return DataType.StringType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.BigDecimalType;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            default:
                return DataType.AnyType;
        }
    }

    private static Object read(ResultSet rs, int column, DataType type) throws SQLException {
        if (type == DataType.StringType) {
            return rs.getString(column);
        }
        if (type == DataType.DateType) {
            Timestamp value = rs.getTimestamp(column);
            return value == null ? null : new Date(value.getTime());
        }
        return DynamicProperty.convert(type.getJavaType(), rs.getObject(column));
    }

    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }
}
