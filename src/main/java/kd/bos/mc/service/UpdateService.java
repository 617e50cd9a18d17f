/*
 * Reads and writes the state of an upgrade task. That state is kept as a JSON status log in
 * T_MC_UPGRADESTATUS and as per-script rows in the data center update log, and this code turns
 * both into per-data-center views. getStatusLog loads the log and adds envId, and getDcUpdateInfo
 * picks the info entry that carries dc_info, optionally matched by processCode.
 * getDataCenterStatus joins that entry with script logs, data center rows and tenant rows into
 * display records. updateStatusByDmProgress derives a percentage from finished segments and
 * finished script logs, then writes the whole status back through the synchronized
 * updateUpgradeStatus. Both failed-script queries share getNotSuccessDMFilter.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.enums.DMStatusEnum;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

public class UpdateService {

    /**
     * Key of the array in the status log that holds one info entry per process.
     */
    private static final String STATUS_LOG_INFO = "info";

    /**
     * Key inside an info entry whose object maps data center id strings to per-data-center status
     * objects.
     */
    private static final String DC_INFO = "dc_info";

    private static final Logger LOGGER = LoggerBuilder.getLogger(UpdateService.class);

    /**
     * 获取环境id
     *
     * @param updateId 升级任务id
     * @return 环境id
     */
    public static Long getEnvId(long updateId) {
        // Loads only the envid field. A missing row gives null, which is passed on to the caller
        // rather than thrown.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(updateId, "mc_upgrade_status", "envid");
        if (Objects.nonNull(object)) {
            return object.getLong("envid");
        }
        return null;
    }

    /**
     * 获取状态日志
     *
     * @param updateId 升级任务id
     * @return 升级状态对象
     */
    public static JSONObject getStatusLog(long updateId) {
        // 查询数据库
        String sql = "SELECT FENVID, FSTATUSLOG FROM T_MC_UPGRADESTATUS WHERE FID = ?";
        // Returns null both when no row exists and when the stored log is empty, so callers treat
        // null as "no status yet".
        return DB.query(DBRoute.basedata, sql, new Object[]{updateId}, rs -> {
            if (!rs.next()) {
                return null;
            }
            String statusLog = rs.getString("FSTATUSLOG");
            if (StringUtils.isEmpty(statusLog)) {
                return null;
            }
            // envId is added only to the parsed object, so readers such as getDataCenterStatus get
            // the environment without a second query.
            JSONObject res = JSONObject.parseObject(statusLog);
            // 填充env id
            res.put("envId", rs.getLong("FENVID"));
            return res;
        });
    }

    /**
     * 获取数据中心更新信息
     *
     * @param statusLog 升级状态对象
     * @return 数据中心更新状态
     */
    public static JSONObject getDcUpdateInfo(JSONObject statusLog) {
        // Returns the first info entry that has any dc_info, whatever its processCode. If several
        // processes recorded data center info, only the earliest one in the array is seen.
        if (Objects.isNull(statusLog.get(STATUS_LOG_INFO))) {
            return null;
        }
        JSONArray infoList = statusLog.getJSONArray(STATUS_LOG_INFO);
        for (Object o : infoList) {
            JSONObject info = (JSONObject) o;
            if (Objects.nonNull(info.get(DC_INFO))) {
                return info;
            }
        }
        return null;
    }

    /**
     * Same search, but an entry must also match processCode. A missing or empty info array returns
     * null instead of failing.
     */
    public static JSONObject getDcUpdateInfo(JSONObject statusLog, String processCode) {
        JSONArray info = statusLog.getJSONArray(STATUS_LOG_INFO);
        if (info == null || info.isEmpty()) {
            return null;
        }
        for (Object o : info) {
            JSONObject item = (JSONObject) o;
            String code = item.getString("processCode");
            if (StringUtils.equals(code, processCode) && Objects.nonNull(item.get(DC_INFO))) {
                return item;
            }
        }
        return null;
    }

    /**
     * 获取升级失败的数据库脚本的名称
     *
     * @param updateId 升级任务id
     * @return 数据库脚本名称列表
     */
    public static List<String> getFailedDmNames(long updateId) {
        // 查询未成功的dm的名称
        DynamicObjectCollection data = QueryServiceHelper.query("mc_datacenter_update_log",
                "scriptname",
                new QFilter[]{new QFilter("excutenumber", "=", updateId),
                        UpdateService.getNotSuccessDMFilter()});
        // Sized to the row count. The caller gets an empty list, never null, when nothing failed.
        List<String> res = new ArrayList<>(data.size());
        if (data.isEmpty()) {
            return res;
        }
        for (DynamicObject dm : data) {
            String url = dm.getString("scriptname");
            if (StringUtils.isEmpty(url)) {
                continue;
            }
            // scriptname holds a path. getName keeps only the part after the last separator, so
            // "a/b/x.dm" becomes "x.dm".
            String dmName = FilenameUtils.getName(url);
            // The same script can have one row per data center, so names are de-duplicated.
            // contains is a linear scan on each row.
            if (res.contains(dmName)) {
                continue;
            }
            res.add(dmName);
        }
        return res;
    }

    /**
     * "Not successful" means any state other than SUCCESS or WARN, so scripts that ended with a
     * warning count as passed.
     */
    public static QFilter getNotSuccessDMFilter() {
        return new QFilter("state", "!=", DMStatusEnum.SUCCESS.name())
                .and(new QFilter("state", "!=", DMStatusEnum.WARN.name()));
    }

    /**
     * 获取升级失败的数据库脚本的详细信息
     *
     * @param updateId 升级任务id
     * @return 数据库脚本详细信息列表
     */
    public static List<Map<String, Object>> getFailedDMDetail(long updateId) {
        // 查询未成功的dm的名称
        DynamicObjectCollection data = QueryServiceHelper.query("mc_datacenter_update_log",
                "scriptname,id,datacenterid",
                new QFilter[]{new QFilter("excutenumber", "=", updateId),
                        UpdateService.getNotSuccessDMFilter()});
        // Unlike getFailedDmNames there is no de-duplication. Each log row gives one map carrying
        // its own logId and datacenterId.
        List<Map<String, Object>> res = new ArrayList<>(data.size());
        if (data.isEmpty()) {
            return res;
        }
        for (DynamicObject dm : data) {
            String url = dm.getString("scriptname");
            long logId = dm.getLong("id");
            long dcId = dm.getLong("datacenterid");
            // Rows without a script name are dropped even though their id and data center were
            // read.
            if (StringUtils.isEmpty(url)) {
                continue;
            }
            String dmName = FilenameUtils.getName(url);
            Map<String, Object> dmMap = new HashMap<>();
            dmMap.put("dmName", dmName);
            dmMap.put("logId", logId);
            dmMap.put("datacenterId", dcId);
            res.add(dmMap);
        }
        return res;
    }

    /**
     * 保存升级状态
     *
     * @param data 升级状态数据
     */
    public static void saveUpgradeStatus(DynamicObject data) {
        // Null input is ignored. A failed save is only logged, so the caller cannot tell whether
        // the data was stored.
        if (Objects.isNull(data)) {
            return;
        }
        try {
            SaveServiceHelper.save(new DynamicObject[]{data});
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 根据dm进展情况更新升级状态
     *
     * @param upgradeStatus 升级状态
     */
    public static void updateStatusByDmProgress(UpgradeStatus upgradeStatus) {
        if (Objects.isNull(upgradeStatus)) {
            return;
        }
        // 获取当前进展：已结束环节的进度之和
        int process = (int) (upgradeStatus.getSegmentDetails().stream().filter(s -> s.getStatus().getUltimate()).count()
                * upgradeStatus.getEachSegProgress());
        // Counts only the logs of this update in the process that is running now.
        // getCurrentExecProcessCode must be non-null here.
        DynamicObjectCollection dmLogs = QueryServiceHelper.query("mc_datacenter_update_log", "id,state", new QFilter[]{
                new QFilter("excutenumber", "=", upgradeStatus.getUpdateId()),
                new QFilter("processcode", "=", upgradeStatus.getCurrentExecProcessCode().getProcessCode())
        });
        // With no logs it returns before saving, so the stored progress stays unchanged and the
        // division below never sees zero rows.
        if (dmLogs.isEmpty()) {
            return;
        }
        int finishCount = 0;
        for (DynamicObject dmLog : dmLogs) {
            // 判断当前状态
            String status = dmLog.getString("state");
            // A log counts as finished when its state's enum reports getUltimate true.
            boolean finished = DMStatusEnum.getByName(status).getUltimate();
            if (finished) {
                finishCount++;
            }
        }
        // Float division, so 3 finished of 4 logs gives 0.75.
        float rate = (float) finishCount / dmLogs.size();
        // 计算当前段占比
        process += Math.round(upgradeStatus.getEachSegProgress() * rate);
        // Example: 2 finished segments at 25 each give 50, plus round(25 × 0.75) = 19, for 69. The
        // cap keeps this method from ever reporting 100.
        if (process >= 100) {
            process = 99;
        }
        upgradeStatus.setProcess(process);
        // Persists the whole status object, not only the new process value.
        updateUpgradeStatus(upgradeStatus);
    }

    /**
     * 获取当前的升级任务id
     *
     * @param envId 环境id
     * @return 升级任务id
     */
    public static String getCurrUpdateId(Long envId) {
        // Missing stat is treated as RUNNING, so data that lacks the key still yields its
        // updateId.
        String data = UpgradeUtil.getUpgradeData(envId);
        if (StringUtils.isNotEmpty(data)) {
            JSONObject obj = JSON.parseObject(data);
            String stat = Optional.ofNullable(obj.getString("stat"))
                .orElseGet(UpgradeStatusEnum.RUNNING::name);
            if (UpgradeStatusEnum.RUNNING.name().equals(stat)) {
                return obj.getString("updateId");
            }
        }
        // Returns an empty string, not null, when there is no data or the task is not running.
        return "";
    }

    /**
     * 获取数据中心的升级状态
     *
     * @param updateId 升级任务id
     * @return 数据中心升级状态
     */
    public static JSONArray getDataCenterStatus(long updateId, String processCode) {
        // 获取最新状态
        JSONObject statusLog = getStatusLog(updateId);
        if (Objects.isNull(statusLog)) {
            return null;
        }
        // A blank processCode falls back to the data center update process.
        if (StringUtils.isBlank(processCode)) {
            processCode = ProcessCode.DATACNETER_UPDATE.getProcessCode();
        }

        JSONObject dcUpdateInfo = getDcUpdateInfo(statusLog, processCode);
        if (Objects.isNull(dcUpdateInfo)) {
            return null;
        }
        // 获取数据中心信息
        JSONObject dcInfoMap = dcUpdateInfo.getJSONObject(DC_INFO);
        // Script logs grouped by data center id string, the same form as the dc_info keys, so
        // dcDmLogs.get(dcId) below matches them.
        Map<String, JSONArray> dcDmLogs = DatacenterUpdateService.upgradeDataCentersState(updateId, processCode);

        JSONArray res = new JSONArray();
        long envId = statusLog.getLongValue("envId");
        // URL template in which "{tenantCode}" is replaced with each tenant's number.
        String url = EnvironmentService.getDomainContextUrl(envId);

        // 查询dc和tenant的关系
        List<Long> dcIds = dcInfoMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
        Map<Long, DynamicObject> dcIdDcMap = new HashMap<>();
        Map<Long, JSONObject> dcIdTenantMap = new HashMap<>();
        setCosmicUpgradeRef(dcIds, dcIdDcMap, dcIdTenantMap);
        // Returns an empty array rather than null when none of the data centers were found, which
        // separates this from the "no status" case.
        if (dcIdTenantMap.isEmpty()) {
            // dc升级信息有误
            return res;
        }
        for (Map.Entry<String, Object> entry : dcInfoMap.entrySet()) {
            if (Objects.isNull(entry.getValue())) {
                continue;
            }
            String dcId = entry.getKey();
            JSONObject dcInfo = (JSONObject) entry.getValue();
            JSONObject dcRes = new JSONObject();

            // 更新日志
            JSONArray tasks = dcDmLogs.get(dcId);
            dcRes.put("tasks", tasks);

            // 数据中心信息
            // dc_id
            DynamicObject dc = dcIdDcMap.get(Long.parseLong(dcId));
            dcRes.put("dataCenterId", dcId);
            // dc_name
            String dcName = "";
            if (Objects.nonNull(dc)) {
                dcName = dc.getString("name");
            }
            // Names and numbers fall back to "" when the data center row is missing, and go
            // through CommonUtils.getStringToHtml before output.
            dcRes.put("dataCenterName", CommonUtils.getStringToHtml(dcName));
            // dc_number
            String dcNumber = "";
            if (Objects.nonNull(dc)) {
                dcNumber = dc.getString("number");
            }
            dcRes.put("dataCenterNumber", CommonUtils.getStringToHtml(dcNumber));
            // tenant_info
            JSONObject tenant = dcIdTenantMap.get(Long.parseLong(dcId));
            // The tenant can be null when its row is missing. Then the tenant fields and url are
            // left out of this record.
            if (Objects.nonNull(tenant)) {
                String number = tenant.getString("billno");
                dcRes.put("tenantNumber", CommonUtils.getStringToHtml(number));
                dcRes.put("tenantName", CommonUtils.getStringToHtml(tenant.getString("name")));
                dcRes.put("url", CommonUtils.getStringToHtml(url.replace("{tenantCode}", number)));
            }
            // status
            String status = dcInfo.getString("status");
            // This view stores the display label, while getDcInfoDetail stores the enum name.
            SegmentStatusEnum segmentStatusEnum = SegmentStatusEnum.getByName(status);
            dcRes.put("status", segmentStatusEnum.getLabel());
            // elapse_time
            long elapsedTime = 0;
            if (Objects.nonNull(dcInfo.get("startTime"))) {
                long start = dcInfo.getLongValue("startTime");
                // An unfinished data center is measured against the current time, so it shows the
                // time spent so far.
                long end = Objects.isNull(dcInfo.get("finishTime")) ? System.currentTimeMillis()
                        : dcInfo.getLongValue("finishTime");
                elapsedTime = end - start;
            }
            // Example: start 1000 and finish 6500 give 5500 ms. 5500 / 1000 is integer division to
            // 5, stored as the double 5.0.
            dcRes.put("elapsedTime", Math.floor(elapsedTime / 1000));

            res.add(dcRes);
        }
        return res;
    }

    /**
     * Uses the first dc_info entry whatever its process. See getDcUpdateInfo(JSONObject).
     */
    public static JSONObject getDataCenterStatus(long updateId, long dcId) {
        // 获取最新状态
        JSONObject statusLog = getStatusLog(updateId);
        if (Objects.isNull(statusLog)) {
            return null;
        }
        JSONObject dcUpdateInfo = getDcUpdateInfo(statusLog);
        if (Objects.isNull(dcUpdateInfo)) {
            return null;
        }
        return getDcInfoDetail(dcUpdateInfo, dcId);
    }

    /**
     * Returns an empty object when no status log exists but null when no entry matches
     * processCode, so callers must handle both.
     */
    public static JSONObject getDataCenterStatus(long updateId, long dcId, String processCode) {
        JSONObject info = new JSONObject();
        // 获取最新状态
        JSONObject statusLog = getStatusLog(updateId);
        if (Objects.isNull(statusLog)) {
            return info;
        }
        JSONObject dcUpdateInfo = getDcUpdateInfo(statusLog, processCode);
        if (Objects.isNull(dcUpdateInfo)) {
            return null;
        }
        return getDcInfoDetail(dcUpdateInfo, dcId);
    }

    /**
     * Scans every dc_info entry for the given id. An unknown id gives an empty object, and
     * elapsedTime is kept in milliseconds.
     */
    private static JSONObject getDcInfoDetail(JSONObject dcUpdateInfo, long dcId) {
        JSONObject info = new JSONObject();
        // 获取数据中心信息
        JSONObject dcInfoMap = dcUpdateInfo.getJSONObject(UpdateService.DC_INFO);

        for (Map.Entry<String, Object> entry : dcInfoMap.entrySet()) {
            long key = Long.parseLong(entry.getKey());
            if (key != dcId) {
                continue;
            }
            JSONObject dcInfo = (JSONObject) entry.getValue();
            String status = dcInfo.getString("status");
            SegmentStatusEnum segmentStatusEnum = SegmentStatusEnum.getByName(status);
            info.put("status", segmentStatusEnum.name());

            long elapsedTime = 0;
            if (Objects.nonNull(dcInfo.get("startTime"))) {
                long start = dcInfo.getLongValue("startTime");
                long end = Objects.isNull(dcInfo.get("finishTime")) ? System.currentTimeMillis()
                        : dcInfo.getLongValue("finishTime");
                elapsedTime = end - start;
            }
            info.put("elapsedTime", elapsedTime);
        }
        return info;
    }

    /**
     * 通过数据中心的id拿到对应的数据中心和租户信息
     *
     * @param dcIds       数据中心id
     * @param dcIdDcMap   数据中心结果
     * @param dcIdTenantMap 以数据中心id为键的租户信息映射
     */
    private static void setCosmicUpgradeRef(List<Long> dcIds, Map<Long, DynamicObject> dcIdDcMap,
                                            Map<Long, JSONObject> dcIdTenantMap) {
        // With no matching data centers both output maps stay empty, and the caller reads that as
        // bad upgrade info.
        DynamicObjectCollection dcs = DataCenterService.get(dcIds);
        if (dcs.isEmpty()) {
            // 不存在对应的数据中心
            return;
        }
        // 先构建dc的对象
        for (DynamicObject dc : dcs) {
            dcIdDcMap.put(dc.getLong("id"), dc);
        }
        // 获取tenant基本信息
        Set<Long> tenantIds = dcs.stream().map(dc -> dc.getLong("tenantid")).collect(Collectors.toSet());
        String sql = String.format("SELECT FID, FNUMBER, FNAME FROM T_MC_TENANTS WHERE FID IN (%s)",
                tenantIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        Map<Long, JSONObject> tenantMap = DB.query(DBRoute.basedata, sql, r -> {
            // Fetch size is used only as the map's starting capacity.
            Map<Long, JSONObject> map = new HashMap<>(r.getFetchSize());
            while (r.next()) {
                JSONObject tenant = new JSONObject();
                long id = r.getLong("FID");
                tenant.put("id", id);
                tenant.put("billno", r.getString("FNUMBER"));
                tenant.put("name", r.getString("FNAME"));
                map.put(id, tenant);
            }
            return map;
        });
        // 组装结果
        for (Long dcId : dcIds) {
            DynamicObject dc = dcIdDcMap.get(dcId);
            if (Objects.isNull(dc)) {
                continue;
            }
            // Stores null when a tenant row is absent, which is why getDataCenterStatus checks the
            // tenant for null.
            dcIdTenantMap.put(dcId, tenantMap.get(dc.getLong("tenantid")));
        }
    }

    /**
     * Queries DBRoute.base, while the status log uses basedata. The process filter is added only
     * for a non-null code other than the data center update code, so that code returns logs of
     * every process.
     */
    public static List<JSONObject> getDCUpdateLogs(Long updateId, String processCode) {
        StringBuilder sql = new StringBuilder(
                "SELECT FID, FEXCUTENUMBER, FPROGRESS, FDATACENTERID, FSTATE, FSCRIPTNAME, FFINISHTIME, FSTARTTIME FROM T_MC_UPDATACENTERLOG WHERE FEXCUTENUMBER = ?");
        Object[] params = new Object[] {updateId};
        if (Objects.nonNull(processCode) && !ProcessCode.DATACNETER_UPDATE.getProcessCode().equals(processCode)) {
            sql.append(" AND FPROCESSCODE = ?");
            params = new Object[] {updateId, processCode};
        }
        // try-with-resources closes the DataSet after the rows are copied into JSON objects.
        try (DataSet data = DB.queryDataSet("getDCUpdateLogs",
                DBRoute.base,
                sql.toString(),
                params)) {
            if (data == null || data.isEmpty()) {
                // Returns an immutable empty list, so callers must not add to it.
                return Collections.emptyList();
            }
            List<JSONObject> rs = new ArrayList<>();
            for (Row datum : data) {
                JSONObject info = new JSONObject();
                info.put("id", datum.getLong("FID"));
                info.put("excutenumber", datum.getLong("FEXCUTENUMBER"));
                info.put("progress", datum.getString("FPROGRESS"));
                info.put("datacenterid", datum.getLong("FDATACENTERID"));
                info.put("state", datum.getString("FSTATE"));
                info.put("scriptname", datum.getString("FSCRIPTNAME"));
                info.put("finishtime", datum.getDate("FFINISHTIME"));
                info.put("starttime", datum.getDate("FSTARTTIME"));
                rs.add(info);
            }
            return rs;
        }
    }

    /**
     * True when any info entry's processCode maps to a known ProcessCode whose isDcUpdate is true.
     * Unknown codes are skipped.
     */
    public static boolean hasDcUpdate(JSONObject statusLog) {
        JSONArray infoList = statusLog.getJSONArray(UpdateService.STATUS_LOG_INFO);
        if (infoList == null) {
            return false;
        }
        for (Object o : infoList) {
            JSONObject info = (JSONObject) o;
            ProcessCode processCode = ProcessCode.get(info.getString("processCode"));
            if (Objects.isNull(processCode) || !processCode.isDcUpdate()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Static synchronized, so writes made through this method are serialized within one class. The
     * whole log is replaced by the current object, so the last writer wins, and failures are only
     * logged as warnings.
     */
    public static synchronized void updateUpgradeStatus(UpgradeStatus upgradeStatus) {
        if (Objects.isNull(upgradeStatus)) {
            return;
        }
        try {
            String upgradeStatusLog = JSON.toJSONString(upgradeStatus);
            DB.execute(DBRoute.basedata,
                "UPDATE T_MC_UPGRADESTATUS SET FSTATUSLOG = ? WHERE FID = ? ;",
                new Object[] {upgradeStatusLog, upgradeStatus.getUpdateId()});
        } catch (Exception e) {
            LOGGER.warn("Update upgrade status and concurrent modification exception", e);
        }
    }
}
