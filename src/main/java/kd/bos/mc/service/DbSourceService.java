/*
 * Reads mc_dbsource_entity rows for one data center, either whole or reduced to their distinct
 * connection ids. DataCenterService and DbKeyService build on getDbSources.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据中心数据源（mc_dbsource_entity）：数据中心的一个 dbkey 对应的数据库连接与库名。
 */
public class DbSourceService {

    public static final String ENTITY = "mc_dbsource_entity";

    private DbSourceService() {
    }

    public static DynamicObjectCollection getDbSources(long dcId) {
        return QueryServiceHelper.query(ENTITY, "id,datacenterid,dbkey,dbconnectionid,dbinstance",
                new QFilter[]{new QFilter("datacenterid", "=", dcId)});
    }

    /**
     * 数据中心使用的数据库连接 id（去重）
     */
    public static List<Long> getDBConnectionIds(long dcId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject source : getDbSources(dcId)) {
            // Repeated connection ids are skipped, keeping first-seen order: sources on
            // connections 4, 4, 9 give [4, 9].
            long id = source.getLong("dbconnectionid");
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
