/*
 * Lists ordinary PostgreSQL tables outside pg_catalog and information_schema whose estimated row
 * count is over the threshold, most rows first. Each result row becomes a BigTable with a whole-MB
 * size, a rounded row count, and the instance name and data center taken from this manager.
 * reltuples comes from planner statistics, so the counts are estimates.
 */
package kd.bos.mc.upgrade.pre.sqlscan;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.mc.MCDBType;
import kd.bos.mc.sql.tool.scanobject.BigTable;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.util.StringUtils;

public class PgManager extends DBManager{

    public PgManager() {
    }

    public PgManager(SqlHelper helper,String instance) {
        super(helper,instance);
    }

    @Override
    public List<BigTable> queryBigTable() throws Exception {
        List<BigTable> bigTables = new ArrayList<>(10);
        /**
         * relname|pg_total_relation_size|reltuples|
         * -------+----------------------+----------+
         * log    |               1318912|    2070.0|
         */
        String sql =
                "SELECT\n" +
                "     n.nspname,\n" +
                "     c.relname,\n" +
                "     pg_total_relation_size(c.oid),\n" +
                "     c.reltuples\n" +
                "  FROM\n" +
                "     pg_class c\n" +
                "  JOIN\n" +
                "     pg_namespace n ON n.oid = c.relnamespace\n" +
                "  WHERE\n" +
                "     c.relkind = 'r'\n" +
                "     AND n.nspname NOT IN ('pg_catalog', 'information_schema')\n" +
                "     AND c.reltuples > "+getBigTableSize()+" \n" +
                "  ORDER BY\n" +
                "     c.reltuples DESC;";
        // The query text does not filter by instance, so it lists whatever the connection opened
        // for the instance name can see.
        List<Map<String,Object>> result =  getSqlHelper().query(getInstanceName(),StringUtils.getEmpty(),sql);
        for (Map<String,Object> map:result
        ) {
            BigTable bigTable = new BigTable();
            String table = (String)map.get("relname");
            BigInteger size = new BigInteger(map.get("pg_total_relation_size").toString());
            // Integer division drops the remainder twice, so 1,318,912 bytes gives 1288 KB and
            // then 1 MB, and tables under 1 MB show 0.
            BigInteger sizeMB = (size.divide(new BigInteger("1024"))).divide(new BigInteger("1024"));
            Float rel = (Float)map.get("reltuples");
            // The float estimate is rounded to the nearest whole row, so 2070.0 gives 2070.
            BigInteger rows  = new BigInteger(String.valueOf(Math.round(rel)));
            // The database name is the instance name, not the schema name returned by the query.
            bigTable.setDataBaseName(getInstanceName());
            bigTable.setDataCenter(getDataCenter());
            bigTable.setRows(rows);
            bigTable.setSize(sizeMB.toString());
            bigTable.setTableName(table);
            bigTable.setDataBaseType(MCDBType.POSTGRES.getDbName());
            bigTables.add(bigTable);
        }
        return bigTables;
    }
}
