/*
 * Immutable description of one SQL script: its display name, type, statement separator, database
 * key and the file path that SQLScriptExecutor reads.
 */
package kd.bos.mc.configuration.pojo;

import java.io.Serializable;

/**
 * 配置包或 DM 包中的一个 SQL 脚本。
 */
public class SQLScript implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String type;
    /**
     * May be empty; the executor then splits on ";".
     */
    private final String separator;
    /**
     * Only "basedata" changes the database route; every other value runs on the base route.
     */
    private final String dbKey;
    private final String path;

    public SQLScript(String name, String type, String separator, String dbKey, String path) {
        this.name = name;
        this.type = type;
        this.separator = separator;
        this.dbKey = dbKey;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSeparator() {
        return separator;
    }

    public String getDbKey() {
        return dbKey;
    }

    public String getPath() {
        return path;
    }
}
