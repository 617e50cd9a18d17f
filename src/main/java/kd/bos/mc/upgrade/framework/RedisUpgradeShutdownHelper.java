/*
 * Spreads upgrade termination across cluster nodes through a Redis set whose key holds the cluster
 * name. shutdown only adds an upgrade id to the set. init registers a periodic task that reads the
 * set and, for ids that UpgradeManager holds on this node, calls UpgradeManager.shutdown. Ids held
 * by no local thread are checked against their mc_upgrade_status row and removed from the set once
 * the row is gone or no longer RUNNING. exits reports whether an id is currently in the set.
 */
package kd.bos.mc.upgrade.framework;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.core.upgrade.AbstractUpgradeShutdown;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.mc.utils.UpgradeLogUtil;
import kd.bos.mc.utils.redis.RedisScheduleTaskHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * desc: 定时扫描升级id并进行终止操作
 */
public class RedisUpgradeShutdownHelper extends AbstractUpgradeShutdown {
    private static final String MC_ENV_UPGRADE = "MC_ENV_UPGRADE";
    private static final String KEY_SUFFIX = "ENV";
    /**
     * 12 * 60 * 60 = 43200, passed as the expiry argument on every addToSet call in shutdown.
     */
    public static final int DEFAULT_EXPIRE_TIME = 12 * 60 * 60;// 过期时间：12小时
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(MC_ENV_UPGRADE);
    /**
     * Polling period returned by the task's getInterval; it is a mutable static, read each time
     * getInterval is called.
     */
    public static long roundRobinInterval = 1000L;
    
    private static final RedisUpgradeShutdownHelper INSTANCE = new RedisUpgradeShutdownHelper();

    private RedisUpgradeShutdownHelper() {}

    public static AbstractUpgradeShutdown getInstance() {
        return INSTANCE;
    }

    /**
     * Removes the id from the shared set when its status row is missing or its result is not
     * RUNNING, so finished upgrades stop being polled; a running upgrade stays in the set for
     * whichever node hosts it.
     */
    private static void checkUpgradeStatus(Long upgradeId) {
        String props = String.join(",", "id", "statuslog", "result");
        QFilter qFilter = new QFilter("id", "=", upgradeId);
        DynamicObject data = QueryServiceHelper.queryOne("mc_upgrade_status", props, qFilter.toArray());
        if (Objects.isNull(data)) {
            CACHE.removeSetValues(getSetKey(), new String[]{String.valueOf(upgradeId)});
            return;
        }
        String result = data.getString("result").trim();
        if (!UpgradeStatusEnum.RUNNING.getCode().equals(result)) {
            CACHE.removeSetValues(getSetKey(), new String[]{String.valueOf(upgradeId)});
        }
    }


    @Override
    public void init() {
        RedisScheduleTaskHelper.add(MC_ENV_UPGRADE, new RedisScheduleTaskHelper.RedisScheduleTask<Long>() {
            @Override
            public long getInterval() {
                return roundRobinInterval;
            }

            @Override
            public String getKey() {
                return getSetKey();
            }

            @Override
            public List<Long> getValue(DistributeSessionlessCache cache) {
                // Every set member must parse as a long; one non-numeric member makes Long.valueOf
                // throw for the whole read.
                return Arrays.stream(cache.getSetValues(getKey())).map(Long::valueOf).collect(Collectors.toList());
            }

            @Override
            public boolean check(Long upgradeId) {
                // 该节点不存在该升级任务, 校验升级状态(已结束则删除)并轮询下一个key
                if (!UpgradeManager.exists(upgradeId)) {
                    checkUpgradeStatus(upgradeId);
                    return false;
                }
                return true;
            }

            @Override
            public void execute(Long updateId) {
                UpgradeManager.shutdown(updateId);
            }
        });
    }

    /**
     * 只写入shutdown表
     * @param updateId 升级ID
     */
    public void shutdown(long updateId) {
        // Adding to the set is the only effect here; the local thread is stopped later, when a
        // node's poll task finds the id. Adding an id that is already present still leaves a
        // single member, since it is a set.
        CACHE.addToSet(getSetKey(), new String[]{String.valueOf(updateId)}, DEFAULT_EXPIRE_TIME);
    }

    /**
     * 查询状态
     * @return 已终止 or 进行中
     */
    public boolean check(long updateId) {
        // True only when a status exists and its stat reports ultimate; a missing status counts as
        // not terminated.
        UpgradeStatus upgradeStatus = UpgradeLogUtil.getUpgradeStatus(updateId);
        return Objects.nonNull(upgradeStatus) && upgradeStatus.getStat().getUltimate();
    }

    /**
     * 判断是否存在shutdown表
     * @param updateId 升级ID
     */
    @Override
    public boolean exits(long updateId) {
        // Scans the whole set linearly, parsing each member to Long and comparing it with the
        // boxed updateId.
        return Arrays.stream(CACHE.getSetValues(getSetKey())).map(Long::valueOf).anyMatch(id -> id.equals(updateId));
    }

    /**
     * redis存储Key
     * {ClusterName}:MC:UPGRADE:ENV
     *
     * @return 结果Key
     */
    private static String getSetKey() {
        // The cluster-name prefix keeps clusters that share one Redis from seeing each other's
        // ids; for example, cluster c1 gives c1:MC:UPGRADE:ENV.
        return SystemParam.getClusterName() + ":" + "MC:UPGRADE:" + KEY_SUFFIX;
    }
    
}
