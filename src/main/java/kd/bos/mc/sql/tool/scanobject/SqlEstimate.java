/*
 * Serializable report row that joins a big table (data center, name, rows, size) with the patch,
 * script, DM and SQL text that touches it, plus a cost and a sequence. It has only fields with
 * getters and setters; callers fill and read every value, and nothing here converts or checks
 * them.
 */
package kd.bos.mc.sql.tool.scanobject;

import java.io.Serializable;
import java.math.BigInteger;

import kd.bos.mc.mode.DataCenter;

/**
 * 一条SQL在某个数据中心大表上的执行时长预估
 */
public class SqlEstimate implements Serializable {

    private static final long serialVersionUID = 1L;

    private DataCenter dataCenter;

    private String tableName;

    /**
     * Row count of the big table, kept as BigInteger like BigTable.rows.
     */
    private BigInteger rows;

    /**
     * Size in MB, as text.
     */
    private String size;

    /**
     * Names of the patch, script and DM the SQL comes from.
     */
    private String patchName;

    private String scriptName;

    private String dmName;

    /**
     * The statement text the estimate is for.
     */
    private String sql;

    /**
     * Cost stored as text, so no unit or format is enforced here.
     */
    private String costtime;

    /**
     * Held as a String, so plain string ordering would put "10" before "9".
     */
    private String sequence;

    public DataCenter getDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(DataCenter dataCenter) {
        this.dataCenter = dataCenter;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public BigInteger getRows() {
        return rows;
    }

    public void setRows(BigInteger rows) {
        this.rows = rows;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getPatchName() {
        return patchName;
    }

    public void setPatchName(String patchName) {
        this.patchName = patchName;
    }

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    public String getDmName() {
        return dmName;
    }

    public void setDmName(String dmName) {
        this.dmName = dmName;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getCosttime() {
        return costtime;
    }

    public void setCosttime(String costtime) {
        this.costtime = costtime;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }
}
