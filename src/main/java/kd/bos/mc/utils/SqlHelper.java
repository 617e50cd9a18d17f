package kd.bos.mc.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.MCDBType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 直连数据中心的数据库服务器执行SQL。
 * The connection comes from a data center's DB-connection record: fields dbtype (the MCDBType
 * name or its db name), ip, port, username, password. MySQL-type servers are reached with the
 * MariaDB driver, PostgreSQL with its own.
 */
public class SqlHelper {

    private static final Logger LOGGER = LoggerBuilder.getLogger(SqlHelper.class);

    private final DynamicObject dbConnection;

    public SqlHelper(DynamicObject dbConnection) {
        this.dbConnection = dbConnection;
    }

    /**
     * The database type of the record. An unknown type throws IllegalArgumentException.
     */
    public MCDBType getMcdbType() {
        String type = dbConnection.getString("dbtype");
        for (MCDBType mcdbType : MCDBType.values()) {
            if (mcdbType.name().equalsIgnoreCase(type) || mcdbType.getDbName().equalsIgnoreCase(type)) {
                return mcdbType;
            }
        }
        throw new IllegalArgumentException("not support db type " + type);
    }

    /**
     * Runs a query on database instanceName (in schema, when given) and returns its rows, each as
     * a map from the lower-case column label to the value.
     */
    public List<Map<String, Object>> query(String instanceName, String schema, String sql) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection conn = getConnection(instanceName);
             Statement stmt = conn.createStatement()) {
            if (StringUtils.isNotEmpty(schema)) {
                conn.setSchema(schema);
            }
            try (ResultSet rs = stmt.executeQuery(sql)) {
                ResultSetMetaData meta = rs.getMetaData();
                int count = meta.getColumnCount();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>(count * 2);
                    for (int i = 1; i <= count; i++) {
                        row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private Connection getConnection(String instanceName) throws SQLException {
        String host = dbConnection.getString("ip");
        String port = dbConnection.getString("port");
        String url;
        switch (getMcdbType()) {
            case MYSQL:
                url = "jdbc:mariadb://" + host + ":" + port + "/" + instanceName;
                break;
            case POSTGRES:
                url = "jdbc:postgresql://" + host + ":" + port + "/" + instanceName;
                break;
            default:
                throw new IllegalArgumentException("not support db type " + getMcdbType());
        }
        LOGGER.info("connect to {}", url);
        return DriverManager.getConnection(url, dbConnection.getString("username"), dbConnection.getString("password"));
    }
}
