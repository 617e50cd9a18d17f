/*
 * Serializable holder for one big-table scan result: table, database name and type, size, row
 * count and the data center it was found in. SqlObject picks the entry with the most rows among
 * its matched tables to estimate a statement's run time. All members are plain fields with getters
 * and setters.
 */
package kd.bos.mc.sql.tool.scanobject;

import java.io.Serializable;
import java.math.BigInteger;

import kd.bos.mc.mode.DataCenter;

/**
 * 大表扫描结果：数据中心某个库中超过行数阈值的一张表
 */
public class BigTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableName;

    private String dataBaseName;

    private String dataBaseType;

    /**
     * Size in MB, as text.
     */
    private String size;

    /**
     * A null count is read as zero when SqlObject compares tables.
     */
    private BigInteger rows;

    /**
     * The data center whose database holds the table.
     */
    private DataCenter dataCenter;

    public BigTable() {
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDataBaseName() {
        return dataBaseName;
    }

    public void setDataBaseName(String dataBaseName) {
        this.dataBaseName = dataBaseName;
    }

    public String getDataBaseType() {
        return dataBaseType;
    }

    public void setDataBaseType(String dataBaseType) {
        this.dataBaseType = dataBaseType;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public BigInteger getRows() {
        return rows;
    }

    public void setRows(BigInteger rows) {
        this.rows = rows;
    }

    public DataCenter getDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(DataCenter dataCenter) {
        this.dataCenter = dataCenter;
    }
}
