/*
 * Checks each data center against the dbkeys a patch needs and collects every missing pair before
 * failing once. The configured keys come from DbSourceService per data center, and names for the
 * message come from DataCenterService.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 校验数据中心是否配置了补丁脚本需要的数据库路由（dbkey）。
 */
public class DbKeyService {

    private DbKeyService() {
    }

    /**
     * 任一数据中心缺少任一 dbkey 时抛出异常
     */
    public static void checkDcDbkey(Set<String> dbkeys, Set<Long> dcIds) {
        // With no keys or no data centers, nothing is checked and nothing is thrown.
        if (dbkeys == null || dbkeys.isEmpty() || dcIds == null || dcIds.isEmpty()) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (Long dcId : dcIds) {
            Set<String> configured = new HashSet<>();
            // The keys configured for this data center are gathered fresh for every id.
            for (DynamicObject source : DbSourceService.getDbSources(dcId)) {
                configured.add(source.getString("dbkey"));
            }
            for (String dbkey : dbkeys) {
                if (!configured.contains(dbkey)) {
                    // Entries read "DCName:dbkey"; a data center missing two keys yields two
                    // entries.
                    missing.add(DataCenterService.getDCName(dcId) + ":" + dbkey);
                }
            }
        }
        if (!missing.isEmpty()) {
            String message = String.format(ResManager.loadKDString("数据中心缺少补丁需要的数据库路由：%s。",
                    "DbKeyService_0", "bos-mc-upgrade"), String.join(",", missing));
            // The single exception lists every missing pair, comma-separated, under code
            // MC-DBKEY-001.
            throw new KDException(new ErrorCode("MC-DBKEY-001", message));
        }
    }
}
