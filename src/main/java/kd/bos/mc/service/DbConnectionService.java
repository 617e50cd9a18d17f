/*
 * Loads database connection records, meaning type, address, port, credentials and instance name,
 * by one id or by a list of ids. Null or empty input returns null or an empty array without
 * reaching the data layer.
 */
package kd.bos.mc.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据库连接（mc_dbconnection_entity）：类型、地址、端口、用户、密码与默认库名。
 */
public class DbConnectionService {

    public static final String ENTITY = "mc_dbconnection_entity";
    private static final String FIELDS = "id,number,name,dbtype,ip,port,username,password,instancename";

    private DbConnectionService() {
    }

    public static DynamicObject getDbConnection(Long dbId) {
        // A null id returns null without querying.
        if (dbId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "=", dbId)});
    }

    public static DynamicObject[] getDbConnections(List<Long> dbIds) {
        // Null or empty input returns an empty array without querying.
        if (dbIds == null || dbIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "in", dbIds)});
    }
}
