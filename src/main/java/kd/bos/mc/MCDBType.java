package kd.bos.mc;

/**
 * Database products of the data-center databases.
 */
public enum MCDBType {
    MYSQL("mysql"),
    POSTGRES("postgresql");

    private final String dbName;

    MCDBType(String dbName) {
        this.dbName = dbName;
    }

    public String getDbName() {
        return dbName;
    }
}
