/*
 * Picks and configures the query class that lists large tables for one database connection record.
 * getDBManager reads the record's database type and builds a MySqlManager or PgManager around a
 * SqlHelper. Callers then set the data center, which the subclasses copy onto each BigTable they
 * return.
 */
package kd.bos.mc.upgrade.pre.sqlscan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.MCDBType;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.utils.SqlHelper;

public abstract class DBManager implements IDBManager{

    private SqlHelper sqlHelper;

    private String instanceName;

    private DataCenter dataCenter;

    /**
     * Row-count threshold kept as text, because subclasses paste it straight into their SQL as a
     * numeric literal.
     */
    private String bigTableSize;

    public DBManager() {
    }

    public DBManager(SqlHelper sqlHelper, String instanceName) {
        this.sqlHelper = sqlHelper;
        // Only this constructor sets the threshold, from system property bigTableSize or 5000000
        // by default; the no-argument constructor leaves it null.
        this.bigTableSize = System.getProperty("bigTableSize","5000000");
        this.instanceName = instanceName;
    }

    public SqlHelper getSqlHelper() {
        return sqlHelper;
    }

    public void setSqlHelper(SqlHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
    }

    public String getBigTableSize() {
        return bigTableSize;
    }

    public void setBigTableSize(String bigTableSize) {
        this.bigTableSize = bigTableSize;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public DataCenter getDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(DataCenter dataCenter) {
        this.dataCenter = dataCenter;
    }

    public static DBManager getDBManager(DynamicObject db){
        String instance = db.getString("instancename");
        SqlHelper sqlHelper = new SqlHelper(db);
        MCDBType mcdbType = sqlHelper.getMcdbType();
        DBManager idbManager;
        switch (mcdbType) {
            case MYSQL:
                idbManager = new MySqlManager(sqlHelper, instance);
                break;
            case POSTGRES:
                idbManager = new PgManager(sqlHelper, instance);
                break;
            // Any type other than MySQL or PostgreSQL fails here, and the caller only logs the
            // exception and moves on.
            default:
                throw new IllegalArgumentException("not support db type");
        }
        return idbManager;
    }
}
