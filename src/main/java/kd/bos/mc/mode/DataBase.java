/*
 * Holds one database used by a data center as a serializable pair of a connection id and an
 * instance name, with plain getters and setters and no checks on either value.
 */
package kd.bos.mc.mode;

import java.io.Serializable;

/**
 * 数据中心使用的一个数据库：数据库连接与库（实例）名。
 */
public class DataBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 数据库连接（mc_dbconnection_entity）id
     */
    private Long dbId;
    private String dbinstance;

    public Long getDbId() {
        return dbId;
    }

    public void setDbId(Long dbId) {
        this.dbId = dbId;
    }

    public String getDbinstance() {
        return dbinstance;
    }

    public void setDbinstance(String dbinstance) {
        this.dbinstance = dbinstance;
    }
}
