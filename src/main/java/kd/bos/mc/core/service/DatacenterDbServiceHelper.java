package kd.bos.mc.core.service;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.utils.SqlHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Runs read-only SQL in a database of a data center. The data center's first database connection
 * is used; the database is the connection's instance name, or, when that is blank, the route key
 * with dots turned into underscores ("sys.meta" gives "sys_meta").
 */
public class DatacenterDbServiceHelper {

    private static final Logger logger = LoggerBuilder.getLogger(DatacenterDbServiceHelper.class);

    private DatacenterDbServiceHelper() {
    }

    /**
     * @param handler turns the rows (column label to value, labels in lower case) into the result
     * @throws KDException when the query cannot run
     */
    public static <T> T query(Long dcId, String dbKey, String sql, Function<List<Map<String, Object>>, T> handler) {
        return handler.apply(execute(dcId, dbKey, sql));
    }

    /**
     * As query, but a failure is handed to onError, whose result is returned.
     */
    public static <T> T query(Long dcId, String dbKey, String sql, Function<List<Map<String, Object>>, T> handler,
                              Function<Throwable, T> onError) {
        List<Map<String, Object>> rows;
        try {
            rows = execute(dcId, dbKey, sql);
        } catch (Throwable e) {
            return onError.apply(e);
        }
        return handler.apply(rows);
    }

    private static List<Map<String, Object>> execute(Long dcId, String dbKey, String sql) {
        List<Long> connectionIds = DbSourceService.getDBConnectionIds(dcId);
        DynamicObject[] connections = connectionIds == null || connectionIds.isEmpty()
                ? new DynamicObject[0] : DbConnectionService.getDbConnections(connectionIds);
        if (connections == null || connections.length == 0) {
            throw new KDException(new ErrorCode(String.valueOf(625),
                    String.format("datacenter %s has no database connection.", dcId)));
        }
        DynamicObject connection = connections[0];
        String instance = connection.getString("instancename");
        if (StringUtils.isBlank(instance)) {
            instance = dbKey.replace('.', '_');
        }
        try {
            return new SqlHelper(connection).query(instance, "", sql);
        } catch (Exception e) {
            logger.warn("query datacenter {} database {} failed.", dcId, instance, e);
            throw new KDException(e, new ErrorCode(String.valueOf(625),
                    String.format("query datacenter %s database %s failed: %s", dcId, dbKey, e.getMessage())));
        }
    }
}
