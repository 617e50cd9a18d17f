/*
 * Stands in for the platform's typed SQL parameter: a java.sql.Types code and a value.
 */
package kd.bos.dataentity;

public class SqlParameter {

    private final int dbType;

    private final Object value;

    public SqlParameter(int dbType, Object value) {
        this.dbType = dbType;
        this.value = value;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
