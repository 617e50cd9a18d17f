/*
 * Moves upgrade records that are stuck in the running state to failure or terminated. rectify
 * takes the distributed lock named upgradeStatusMaintenance, which unlock also uses. It then loads
 * the running mc_upgrade_status rows and drops those whose ids the upgrade marker still holds.
 * statusMaintenance repairs each remaining row in its own new transaction: it first updates the DM
 * status, then rewrites the statuslog JSON and the summary columns derived from it, and saves the
 * row.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.log.UpgradeLoggerHelper;
import kd.bos.mc.marker.Markers;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.UpgradeApiUtils;
import kd.bos.mc.upgrade.enums.DMStatusEnum;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.upgrade.framework.manager.UpgradeStatusMaintenanceStarter;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * @Description 升级日志修复工具
 */
public class UpgradeStatusMaintenanceUtils {

    /**
     * Log entries are written under the UpgradeStatusMaintenanceStarter class name, not under this
     * class.
     */
    private static final Logger log = LoggerBuilder.getLogger(UpgradeStatusMaintenanceStarter.class);

    /**
     * Repairs the 30 newest running records, skipping ids the upgrade marker holds, and marks them
     * as failed.
     */
    public static void rectify() {
        rectify(null, true, UpgradeStatusEnum.FAILURE);
    }

    /**
     * 维护升级记录, 只能用于批量处理「进行中」的升级记录
     * @param updateId 只维护指定updateId的升级记录, 传null维护所有「进行中」的升级记录
     * @param excludeCurrentUpgradeId 是否排除当前升级记录的updateId(固定只维护「进行中」的升级记录, 这里一般传true即可)
     * @param upgradeStatusEnum 修复后的升级状态【仅支持: 失败/已终止】
     */
    public static void rectify(Long updateId, boolean excludeCurrentUpgradeId, UpgradeStatusEnum upgradeStatusEnum) {
        try {
            DLock lock = DLock.create("upgradeStatusMaintenance");
            try {
                // tryLock does not wait: if another caller holds the lock, this call does nothing
                // and returns.
                if (lock.tryLock()) {
                    // A null updateId selects the 30 newest running rows; otherwise only that id
                    // is selected, and only if it is still running.
                    Map<Long, DynamicObject> logs = Objects.isNull(updateId) ? getUpgradeLogs() : getUpgradeLogs(updateId);
                    if (!logs.isEmpty()) {
                        if (excludeCurrentUpgradeId) {
                            // Marker ids are strings; a non-numeric one makes Long.valueOf throw,
                            // which ends the whole run in the outer catch. Removing these ids
                            // keeps upgrades the marker still lists as current from being marked
                            // as ended.
                            Set<Long> zkUpgradeIds = Markers.upgradeMarker().getUniqueIds().stream()
                                    .map(Long::valueOf).collect(Collectors.toSet());
                            zkUpgradeIds.forEach(logs::remove);
                        }
                        statusMaintenance(logs, upgradeStatusEnum);
                    }
                }
            } finally {
                // Runs whether or not tryLock succeeded.
                lock.close();
            }
        } catch (Exception ex) {
            // Every failure ends here and is only logged, so callers of rectify never see an
            // exception.
            log.error("UpgradeStatusMaintenance running failed", ex);
        }

    }

    private static Map<Long, DynamicObject> getUpgradeLogs() {
        Map<Long, DynamicObject> logMap = new HashMap<>(8);
        //只取按创建时间倒序的最近30条「进行中」升级记录
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("mc_upgrade_status", getProps(), new QFilter[]{
                new QFilter("result", "=", UpgradeStatusEnum.RUNNING.getCode())
        }, "createtime desc", 30);
        if (!Objects.isNull(dynamicObjects)) {
            logMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(item ->item.getLong("id"), item ->
                    item));
        }
        return logMap;
    }

    /**
     * Takes a primitive long, so it is only reached with a non-null id. Because the filter also
     * requires the running state, an id that is no longer running gives an empty map.
     */
    private static Map<Long, DynamicObject> getUpgradeLogs(long updateId) {
        Map<Long, DynamicObject> logMap = new HashMap<>(8);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("mc_upgrade_status", getProps(), new QFilter[]{
                new QFilter("result", "=", UpgradeStatusEnum.RUNNING.getCode()).and("id", "=", updateId)
        });
        if (!Objects.isNull(dynamicObjects)) {
            logMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(item ->item.getLong("id"), item ->
                    item));
        }
        return logMap;
    }


    private static void statusMaintenance(Map<Long, DynamicObject> map, UpgradeStatusEnum upgradeStatusEnum) {
        for (Map.Entry<Long, DynamicObject> entry : map.entrySet()) {
            Long upgradeId = entry.getKey();
            DynamicObject dynamicObject = entry.getValue();
            log.info("修复升级记录【upgradeId：{}】", upgradeId);
            // Each record gets its own new transaction. A failure rolls back only that record's DM
            // status change and save, and the loop goes on with the next entry.
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    //更新DMStatus
                    maintenanceDmStatus(upgradeId, upgradeStatusEnum);
                    //更新UpgradeStatus
                    maintenanceUpgradeStatus(dynamicObject, upgradeStatusEnum);
                } catch (Exception ex) {
                    log.error("【upgradeId: {}】升级状态维护异常", upgradeId, ex);
                    handle.markRollback();
                }
            }
        }
    }

    private static void maintenanceDmStatus(long upgradeId, UpgradeStatusEnum upgradeStatusEnum) {
        // Any target other than FAILURE maps to DM TERMINATED.
        UpgradeApiUtils.updateDmStatus(upgradeId, ResManager.loadKDString("MC服务器异常重启导致升级失败", "UpgradeStatusMaintenanceStarter_0", "bos-mc-upgrade"),
                UpgradeStatusEnum.FAILURE == upgradeStatusEnum ? DMStatusEnum.FAILURE : DMStatusEnum.TERMINATED);
    }

    /**
     * 辅助元数据维护
     */
    private static void maintenanceUpgradeStatus(DynamicObject dynamicObject, UpgradeStatusEnum upgradeStatusEnum) {
        String json = dynamicObject.getString("statuslog");
        // With no statuslog the row is neither changed nor saved, though maintenanceDmStatus has
        // already run for it.
        if(StringUtils.isEmpty(json)){
            return;
        }

        UpgradeStatus upgradeStatus = JSON.parseObject(json, UpgradeStatus.class);
        // Only a running overall state is replaced; any other state is kept and later copied into
        // the result column.
        if (UpgradeStatusEnum.RUNNING == upgradeStatus.getStat()) {
            upgradeStatus.setStat(upgradeStatusEnum);
        }

        //segment节点状态维护
        SegmentStatusEnum segmentMaintenanceStatus = UpgradeStatusEnum.FAILURE == upgradeStatusEnum ? SegmentStatusEnum.FAILURE : SegmentStatusEnum.TERMINATED;
        // The process code is set before each check, so recordDeployLog logs against the segment
        // being changed. For segments [done, running, not executed], the last two are changed, two
        // error logs are written, and the current code ends as the last segment's.
        for (SegmentDetails segmentDetail : upgradeStatus.getSegmentDetails()) {
            upgradeStatus.setCurrentExecProcessCode(segmentDetail.getProcessCode());
            if (SegmentStatusEnum.NON_EXECUTION == segmentDetail.getStatus() || SegmentStatusEnum.RUNNING == segmentDetail.getStatus()) {
                //segment节点状态维护
                segmentDetail.setStatus(segmentMaintenanceStatus);
                recordDeployLog(upgradeStatus);
            }

            // Data-center and step entries are checked even when their segment is already
            // finished, so a done segment can still have pending entries changed.
            if (Objects.nonNull(segmentDetail.getDcInfo())) {
                //segment applay节点状态维护
                for (Map.Entry<String, SegmentDetails.DcDetails> entry : segmentDetail.getDcInfo().entrySet()) {
                    SegmentDetails.DcDetails dcDetails = entry.getValue();
                    if (SegmentStatusEnum.NON_EXECUTION == dcDetails.getStatus() || SegmentStatusEnum.RUNNING == dcDetails.getStatus()) {
                        dcDetails.setStatus(segmentMaintenanceStatus);
                    }
                }
            }
            if (Objects.nonNull(segmentDetail.getSteps())) {
                //step节点状态维护
                for (Map.Entry<String, SegmentDetails.StepsDetails> entry : segmentDetail.getSteps().entrySet()) {
                    SegmentDetails.StepsDetails stepsDetails = entry.getValue();
                    if (SegmentStatusEnum.NON_EXECUTION == stepsDetails.getState() || SegmentStatusEnum.RUNNING == stepsDetails.getState()) {
                        stepsDetails.setState(segmentMaintenanceStatus);
                    }
                }
            }
        }

        // The modified JSON is written back and the result column is taken from its state, so the
        // two stay consistent.
        dynamicObject.set("statuslog", JSON.toJSONString(upgradeStatus));
        dynamicObject.set("result", upgradeStatus.getStat().getCode());
        maintenanceUpgradeStatusX(dynamicObject, upgradeStatus);
        SaveServiceHelper.update(dynamicObject);
    }

    /**
     * Refreshes the list columns from the repaired status: names, versions, data centers, tenants
     * and total time.
     */
    private static void maintenanceUpgradeStatusX(DynamicObject dynamicObject, UpgradeStatus upgradeStatus){
        dynamicObject.set("envname", upgradeStatus.getEnvName());
        dynamicObject.set("envnumber", upgradeStatus.getEnvNum());
        dynamicObject.set("products", upgradeStatus.getProducts());

        // The display version wins when it is non-empty; otherwise the raw source version is used.
        // The destination version below follows the same rule.
        String srcVersion = kd.bos.dataentity.utils.StringUtils.isEmpty(upgradeStatus.getDisplaySrcVersion()) ? upgradeStatus.getSrcVersion() : upgradeStatus.getDisplaySrcVersion();
        dynamicObject.set("srcversion", srcVersion);
        String dstVersion = kd.bos.dataentity.utils.StringUtils.isEmpty(upgradeStatus.getDisplayDstVersion()) ? upgradeStatus.getDstVersion() : upgradeStatus.getDisplayDstVersion();
        dynamicObject.set("desversion", dstVersion);

        //数据中心
        int size = upgradeStatus.getDcIds().size();
        // Sets drop duplicate names; the order in the joined string is not defined.
        Set<String> datacenters = new HashSet<>(size);
        Set<String> tenants = new HashSet<>(size);
        // try-with-resources closes the DataSet even when reading it fails.
        try (DataSet data = UpgradeLogUtil.getDataCenters(upgradeStatus.getDcIds())) {
            if (data != null && !data.isEmpty()) {
                data.forEach(datum -> {
                    datacenters.add(datum.getString("datacenterName"));
                    tenants.add(datum.getString("tenantName"));
                });
            }
        }
        // With no matching data centers, both columns are set to empty strings.
        dynamicObject.set("datacenters", String.join(",", datacenters));
        dynamicObject.set("tenants", String.join(",", tenants));

        //耗时
        long costTime = upgradeStatus.getSegmentDetails().stream().mapToLong(SegmentDetails::getConsumingTime).sum();
        // Sum of the segments' consuming times, e.g. 1200 + 300 gives 1500.
        dynamicObject.set("costtime", costTime);
    }

    private static void recordDeployLog(UpgradeStatus upgradeStatus) {
        // The environment is looked up by the status's environment number, and the entry goes to
        // this update id and its current process code.
        long envId = EnvironmentService.getEnvironmentId(upgradeStatus.getEnvNum());
        UpgradeLoggerHelper upgradeLoggerHelper = new UpgradeLoggerHelper(envId, upgradeStatus.getUpdateId(),
                upgradeStatus.getCurrentExecProcessCode());
        upgradeLoggerHelper.error(ResManager.loadKDString("MC服务器异常重启导致升级失败", "UpgradeStatusMaintenanceStarter_0", "bos-mc-upgrade"));
    }

    private static String getProps() {
        // Fields loaded for each row; statusMaintenance reads and writes only these.
        return String.join(",", "id", "statuslog", "result", "envname", "envnumber", "products", "srcversion", "desversion"
                , "datacenterName","tenantName", "datacenters", "tenants", "costtime"
        );
    }


    /**
     * Uses the same lock name as rectify, and closes the handle after unlocking even if unlock
     * throws.
     */
    public static void unlock(){
        DLock lock = DLock.create("upgradeStatusMaintenance");
        try {
            lock.unlock();
        } finally {
            lock.close();
        }
    }
}
