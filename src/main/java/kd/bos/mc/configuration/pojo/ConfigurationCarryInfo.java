/*
 * Holds the database route keys that a patch's scripts touch. The setter turns null into an empty
 * list, so getDbkeys never returns null.
 */
package kd.bos.mc.configuration.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 补丁资源描述（datamodel）中声明的配置携带信息，由 JSON 文件读取。
 */
public class ConfigurationCarryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 补丁脚本涉及的数据库路由标识
     */
    private Collection<String> dbkeys = new ArrayList<>();

    public Collection<String> getDbkeys() {
        return dbkeys;
    }

    public void setDbkeys(Collection<String> dbkeys) {
        this.dbkeys = dbkeys == null ? new ArrayList<>() : dbkeys;
    }
}
