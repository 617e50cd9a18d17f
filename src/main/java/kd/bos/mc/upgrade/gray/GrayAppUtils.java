/*
 * Gathers the local bookkeeping for gray upgrades in one environment. It reads and updates gray
 * version records, moves them into gray history, deletes them and writes timestamped gray logs. It
 * also answers which app groups and products are graying. Static methods take the environment id
 * on each call, while instance methods use the id fixed at construction. Most of the work is
 * passed on to GrayVersionService, GrayHistoryService and GrayLogService, and the batch methods
 * repeat the single-product steps for each GrayOperationParam.
 */
package kd.bos.mc.upgrade.gray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.pojo.GrayHistoryDTO;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.UserUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

public class GrayAppUtils {

    /**
     * 灰度升级策略
     */
    public static final String KEY_GRAY_STRATEGY = "upgrade.graystrategy";
    /**
     * 是否采用灰度部署
     */
    public static final String KEY_GRAY_UPGRADE = "isGrayUpgrade";
    /**
     * 主动应用节点标识
     */
    public static final String KEY_MAIN_APP_GROUP = "mainAppGroup";
    /**
     * 灰度之前主动应用标识
     */
    public static final String KEY_PRE_MAIN_APP_GROUP = "preMainAppGroup";
    /**
     * 与灰度部署同时部署的模块
     */
    public static final String[] DEPLOY_KEYS = {KEY_GRAY_STRATEGY, KEY_GRAY_UPGRADE, KEY_MAIN_APP_GROUP};
    private static final Logger log = LoggerBuilder.getLogger(GrayAppUtils.class);
    private long envId;

    public GrayAppUtils(long envId) {
        this.envId = envId;
    }

    public static boolean enableGrayUpgrade(long envId) {
        return EnvironmentService.enableGrayUpgrade(envId);
    }

    /**
     * 对版本数据进行覆盖
     */
    public static void coverVersion(long envId, String prodNum, List<String> dcIds) {
        // 在新事务中覆盖版本数据，失败时回滚
        try (TXHandle tx = TX.requiresNew()) {
            // Any error, including a non-numeric dc id, is logged and rolls back only this new
            // transaction. The error is then passed on to the caller.
            try {
                DynamicObject object = GrayVersionService.loadSingle(envId, prodNum);
                List<Long> longDCIds = dcIds.stream().map(Long::valueOf).collect(Collectors.toList());
                GrayVersionService.grayVersionSaveAdapter(longDCIds, object);
            } catch (Exception e) {
                tx.markRollback();
                log.error("coverVersion error envId = {}, prodNum = {}", envId, prodNum, e);
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * 对版本数据进行覆盖
     */
    public void coverVersionBatch(List<GrayOperationParam> grayOperationParams) {

        // A null or empty list is rejected with an exception instead of doing nothing.
        if (grayOperationParams == null || grayOperationParams.isEmpty())
            throw new RuntimeException("releaseGrayParams can not be null");

        // Every product is covered with the data-center ids of the first parameter; dcIds on later
        // parameters are not read. Each product goes through coverVersion separately, in its own
        // new transaction, and an error stops the loop at that product.
        List<String> dcIds = grayOperationParams.get(0).getDcIds();
        for (GrayOperationParam grayOperationParam : grayOperationParams) {
            coverVersion(envId, grayOperationParam.getProdNum(), dcIds);
        }
    }

    /**
     * 更新灰度记录灰度状态
     */
    public static void finishGrayState(long envId, String prodNum) {
        // Marks the record of the product TERMINATED through the service. finishGrayStateBatch
        // repeats this for the product of each parameter.
        GrayVersionService.updateGrayState(envId, prodNum, GrayState.TERMINATED);
    }

    public void finishGrayStateBatch(List<GrayOperationParam> grayOperationParams) {
        grayOperationParams.forEach(p -> finishGrayState(envId, p.getProdNum()));
    }

    /**
     * 校验appGroup
     */
    public static boolean validate(String appGroup) {
        // Accepts a lower-case g followed by exactly five digits. g00012 matches, while g1234,
        // g000123 and G00012 do not.
        String regex = "^g\\d{5}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(appGroup);
        return matcher.matches();
    }

    public void deleteGrayRecord(String prodNum) {
        GrayVersionService.deleteGrayRecord(envId, prodNum);
    }

    public void deleteGrayRecordBatch(List<GrayOperationParam> grayOperationParams) {
        grayOperationParams.forEach(p -> GrayVersionService.deleteGrayRecord(envId, p.getProdNum()));
    }

    public static Set<String> currentAppIds(long envId) {
        return GrayVersionService.queryGrayingAppIds(envId);
    }

    public enum GrayState {
        GRAYING,
        TERMINATED,
        RELEASING,
        CANCELLING,
        RELEASE_FAIL,
        CANCEL_FAIL
    }

    public enum FinalState {
        SUCCESS,
        TERMINATION
    }

    /**
     * 保存到灰度历史
     */
    public void saveGrayHistory(String prodNum, FinalState finalState) {
        // The record must still exist when this runs. If none is found, toGrayHistoryDTO yields a
        // DTO with no fields set, and that DTO is still saved.
        DynamicObject object = GrayVersionService.loadSingle(envId, prodNum);
        GrayHistoryDTO grayHistoryDTO = toGrayHistoryDTO(object, finalState);
        GrayHistoryService grayHistoryService = new GrayHistoryService();
        grayHistoryService.save(grayHistoryDTO);

    }

    public void saveGrayHistoryBatch(List<GrayOperationParam> grayOperationParams, FinalState finalState) {
        // All history entries are built first and then written in a single saveBatch call.
        GrayHistoryService grayHistoryService = new GrayHistoryService();
        List<GrayHistoryDTO> dtos = new ArrayList<>(grayOperationParams.size());
        for (GrayOperationParam grayOperationParam : grayOperationParams) {
            DynamicObject object = GrayVersionService.loadSingle(envId, grayOperationParam.getProdNum());
            dtos.add(toGrayHistoryDTO(object, finalState));
        }
        grayHistoryService.saveBatch(dtos);
    }

    /**
     * Copies the fields of the record into the history entry. The begin date is the createtime of
     * the record, the end date is the current time, and the operator is the current user. A null
     * record returns a DTO with nothing set, not even finalState.
     */
    public static GrayHistoryDTO toGrayHistoryDTO(DynamicObject dynamicObject, FinalState finalState) {
        GrayHistoryDTO dto = new GrayHistoryDTO();
        if (dynamicObject != null) {
            dto.setEnvId(dynamicObject.getLong("envid"));
            dto.setFinalState(finalState);
            dto.setBeginDate(dynamicObject.getDate("createtime"));
            dto.setEndDate(new Date());
            dto.setProdName(dynamicObject.getString("prodname"));
            dto.setProdNum(dynamicObject.getString("prodnum"));
            dto.setProdVer(dynamicObject.getString("prodver"));
            dto.setDisplayName(dynamicObject.getString("displayname"));
            dto.setAppGroup(dynamicObject.getString("appgroup"));
            dto.setAppIds(dynamicObject.getString("appids"));

            dto.setOperatorId(UserUtils.getUserId());

            dto.setUpdateId(dynamicObject.getLong("updateid"));
            dto.setTenantNumbs(dynamicObject.getString("tenantnumbs"));
            dto.setDcIds(dynamicObject.getString("dcids"));
            dto.setAllAppGray(dynamicObject.getBoolean("allappgray"));
        }
        return dto;
    }

    /**
     * 更新灰度状态
     */
    public static void updateGrayState(long envId, String prodNum, GrayState grayState) {
        // Unlike updateGrayStateBatch, a missing record is an error here, and the message reports
        // the environment id and product number.
        DynamicObject object = GrayVersionService.loadSingle(envId, prodNum);
        if (Objects.isNull(object)) {
            throw new RuntimeException(
                    String.format(ResManager.loadKDString("集群id[%1$s], 无产品编码为[%2$s]的灰度升级记录。", "GrayAppUtils_0",
                            "bos-mc-upgrade", new Object[0]), envId, prodNum));
        }

        object.set("state", grayState);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    public static void updateGrayStateBatch(long envId, List<GrayOperationParam> grayOperationParams,
                                            GrayState grayState) {
        List<String> prodNums = grayOperationParams.stream().map(GrayOperationParam::getProdNum)
                .collect(Collectors.toList());
        // Products without a record are simply not loaded, and if none load, the method returns
        // without saving. The loaded rows all get the new state and are saved together.
        DynamicObject[] load = GrayVersionService.load(envId, prodNums);
        if (load == null || load.length == 0)
            return;

        for (DynamicObject object : load) {
            object.set("state", grayState);
        }
        SaveServiceHelper.save(load);
    }

    public void writeGrayLog(long updateId, String msg) {
        // Each entry is the formatted current time followed by the message, each one ending in
        // \n\r. It is appended to the log of that update id.
        String appendLog = DateUtils.getFormatDateTime() + "\n\r" + msg + "\n\r";
        GrayLogService.writeLog(envId, updateId, appendLog);
    }

    public static boolean isReleasing(long envId, String prodNum) {
        return GrayVersionService.isReleasingProd(envId, prodNum);
    }

    public static boolean existsGrayingProd(long envId) {
        return GrayVersionService.existsGrayingProd(envId);
    }

    public static boolean existsDiffAppGroupGrayingProd(long envId, String appGroup) {
        // Returns true only when at least one app group is graying and none of them equals
        // appGroup. With g00001 and g00002 graying, asking for g00001 gives false and asking for
        // g00003 gives true. With nothing graying, the answer is false.
        DynamicObjectCollection collection = GrayVersionService.queryGrayingAppGroup(envId);
        if (collection == null || collection.isEmpty()) {
            return false;
        }
        return collection.stream().noneMatch(o -> o.getString("appgroup").equals(appGroup));
    }

    public static boolean existsAllAppGrayAppGroup(long envId, String appGroup) {
        return GrayVersionService.existsAllAppGrayAppGroup(envId, appGroup);
    }

    public static boolean existsAllAppGrayAppGroup(long envId) {
        return GrayVersionService.existsAllAppGrayAppGroup(envId);
    }

    public static boolean existsDiffAllAppGrayAppGroup(long envId, String appGroup) {
        // The && keeps getAllAppGrayAppGroup from being called when no all-app gray exists.
        return existsAllAppGrayAppGroup(envId) && !getAllAppGrayAppGroup(envId).equals(appGroup);
    }

    public static String getAllAppGrayAppGroup(long envId) {
        return GrayVersionService.getAllAppGrayAppGroup(envId);
    }

    /**
     * 当前应用是否存在多个灰度版本
     */
    public static boolean isHavingMultiVersion(long envId, String appIds) {
        // True when the service counts more than one graying record for these app ids, for example
        // 2 graying versions.
        return GrayVersionService.countGrayingApp(envId, appIds) > 1;
    }

    /**
     * 当前应用是否是多个版本的最新版本
     */
    public static boolean isLatestMultiVersionProd(long envId, String appIds) {
        // True only for exactly one graying record plus at least one terminated record. Counts of
        // 1 graying and 2 terminated give true, while 2 graying give false.
        return GrayVersionService.countGrayingApp(envId, appIds) == 1 && GrayVersionService.countTerminatedApp(envId, appIds) > 0;
    }


    public static List<GrayOperationParam> getSameAppGroupGrayingParams(long envId, String appGroup) {
        // Each graying record of the app group becomes a GrayOperationParam. When there are none,
        // an empty list is returned rather than null.
        DynamicObjectCollection collection = GrayVersionService.listSameAppGroupGrayingObjects(envId, appGroup);
        if (collection == null || collection.isEmpty()) {
            return new ArrayList<>(0);
        }
        return collection.stream().map(GrayOperationParam::new).collect(Collectors.toList());
    }


    public static GrayOperationParam getReleaseGrayParam(long envId, String appGroup) {
        // Unlike the list variant, a missing graying record for the app group is an error, not an
        // empty result.
        DynamicObject object = GrayVersionService.getAppGroupGrayingObject(envId, appGroup);
        if (Objects.isNull(object)) {
            throw new RuntimeException(String.format(ResManager.loadKDString("不存在灰度中的版本标识%s", "GrayAppUtils_1", "bos-mc-upgrade", new Object[0]), appGroup));
        }
        return new GrayOperationParam(object);
    }

    public void writeLogBatch(List<Long> updateIds, String msg) {
        // The timestamp is taken once, so every update id gets the identical entry.
        String appendLog = DateUtils.getFormatDateTime() + "\n\r" + msg + "\n\r";
        for (Long updateId : updateIds) {
            GrayLogService.writeLog(envId, updateId, appendLog);
        }
    }

    public String getAppGroup(String product) {
        // Returns null when the product has no gray record in this environment.
        DynamicObject object = GrayVersionService.loadSingle(envId, product);
        if (Objects.nonNull(object)) {
            return object.getString("appgroup");
        }
        return null;
    }


}
