/*
 * Lists MySQL base tables in the instance's schema whose row count is over the threshold, largest
 * data plus index size first. Each result row becomes a BigTable with the schema, table name, row
 * count, size in MB and the data center set on this manager. TABLE_ROWS in information_schema is
 * an estimate for InnoDB tables, so the threshold check is approximate.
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

public class MySqlManager extends DBManager{

    public MySqlManager() {
    }

    public MySqlManager(SqlHelper helper,String instance) {
        super(helper,instance);
    }

    @Override
    public List<BigTable> queryBigTable() throws Exception {
        List<BigTable> bigTables = new ArrayList<>(10);
        /**
         * |table_schema       |table_name|table_rows|round(((data_length + index_length) / 1024 / 1024), 2)|
         * +-------------------+----------+----------+------------------------------------------------------+
         * |mysql              |help_topic|      496 |                                                  2.38|
         */
        String instanceName = getInstanceName();
        // The schema name is quoted with single quotes doubled. The size column is bytes divided
        // by 1024 twice and rounded to 2 places, so 3,145,728 bytes gives 3.00.
        String sql = "SELECT   \n" +
                "    TABLE_SCHEMA,  \n" +
                "    TABLE_NAME,  \n" +
                "    TABLE_ROWS,\n" +
                "    ROUND(((DATA_LENGTH + INDEX_LENGTH) / 1024 / 1024), 2)  \n" +
                "FROM   \n" +
                "    information_schema.TABLES  \n" +
                "WHERE   \n" +
                "    TABLE_SCHEMA = '"+(instanceName == null ? null : instanceName.replace("'", "''"))+"' \n" +
                "    AND TABLE_TYPE = 'BASE TABLE' \n" +
                "    AND TABLE_ROWS > "+getBigTableSize()+" \n" +
                "ORDER BY   \n" +
                "    (DATA_LENGTH + INDEX_LENGTH) DESC;";
        // Rows come back keyed by lower-case column text, which is why the size column is read
        // back under its whole expression below.
        List<Map<String,Object>> result =  getSqlHelper().query(getInstanceName(),StringUtils.getEmpty(),sql);
        for (Map<String,Object> map:result
        ) {
            BigTable bigTable = new BigTable();
            String dataBase = (String)map.get("table_schema");
            String table = (String)map.get("table_name");
            // The cast expects the driver to return TABLE_ROWS as a BigInteger.
            BigInteger rows = (BigInteger)map.get("table_rows");
            String size = map.get("round(((data_length + index_length) / 1024 / 1024), 2)").toString();
            bigTable.setDataBaseName(dataBase);
            bigTable.setDataCenter(getDataCenter());
            bigTable.setRows(rows);
            bigTable.setSize(size);
            bigTable.setTableName(table);
            bigTable.setDataBaseType(MCDBType.MYSQL.getDbName());
            bigTables.add(bigTable);
        }
        return bigTables;
    }
}
