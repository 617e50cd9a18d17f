/*
 * Contract for listing the large tables of one database instance.
 */
package kd.bos.mc.upgrade.pre.sqlscan;

import java.util.List;

import kd.bos.mc.sql.tool.scanobject.BigTable;

public interface IDBManager {

    /**
     * 查询数据库实例中的大表
     */
    List<BigTable> queryBigTable() throws Exception;
}
