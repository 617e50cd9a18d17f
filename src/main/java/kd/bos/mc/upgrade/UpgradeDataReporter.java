/*
 * Builds JSON reports about data-center versions and upgrade results, and posts them through
 * DataReportPoster for one environment. run walks the event list given to the constructor in
 * order. For "patch_init" it sends one entry per data center whose init flag in
 * mc_dcversion_status is still false, built from that data center's version rows. For
 * "patch_upgrade" it turns a status JSON plus a PatchInfo into a global record followed by one
 * record per process. The init flag is created false when first seen and saved as true when the
 * entry is built, so a data center is included only until that flag is saved.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.upload.PatchType;
import kd.bos.mc.utils.DataReportPoster;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

public class UpgradeDataReporter implements Runnable {
    /**
     * The event names are both the case labels in run and the event_name value written into each
     * entry.
     */
    private static final String PATCH_INIT = "patch_init";
    private static final String PATCH_UPGRADE = "patch_upgrade";
    /**
     * The product and version keys hold '|'-joined lists in patchInitReport, and in
     * patchUpgradeReport whatever strings the status JSON carries.
     */
    private static final String PRODUCT_NAME = "product_names";
    private static final String PRODUCT_NUM = "product_nums";
    private static final String DST_VERSION = "dst_versions";
    private static final String SRC_VERSION = "src_versions";
    private static final String DISPLAY_DST_VERSION = "display_dst_versions";
    private static final String DISPLAY_SRC_VERSION = "display_src_versions";
    private static final String ISV = "isv";
    private static final String PATCH_NAME = "patch_name";
    private static final String UPGRADE_TYPE = "upgrade_type";
    private static final String DESC = "desc";
    private static final String DCID = "dc_id";
    private static final String TIME = "time";
    private static final String CTIME = "ctime";
    private static final String EVENT_NAME = "event_name";
    private static final String ENV_ID = "env_id";
    private static final String COST = "cost";
    private static final String UPGRADE_ID = "upgrade_id";
    private static final String STAT = "stat";
    private static final String PROCESS_CODE = "process_code";
    private static final String VAR = "var";

    /**
     * Holds the result of DataReportPoster.setAvailable for envId, computed once in the
     * constructor and only read back through isAvailable().
     */
    private boolean isAvailable;
    private List<String> events;
    private long envId;
    /**
     * May be null, in which case run skips the patch_init event.
     */
    private Long[] dcIds;
    /**
     * Read by key in patchUpgradeReport: upgradeId, stat, startTime, consumingTimeTotal, dcIds,
     * the product and version strings, isv and the info array of per-process objects.
     */
    private JSONObject status;
    private PatchInfo patchInfo;

    private static final Logger LOGGER = LoggerBuilder.getLogger(UpgradeDataReporter.class);

    public UpgradeDataReporter(List<String> events, long envId, Long[] dcIds, JSONObject status, PatchInfo patchInfo) {
        this.events = events;
        this.envId = envId;
        this.dcIds = dcIds;
        this.status = status;
        this.patchInfo = patchInfo;
        this.isAvailable = DataReportPoster.setAvailable(envId);
    }

    public boolean isAvailable() {
        return this.isAvailable;
    }

    @Override
    public void run() {
        // A repeated event is handled again; a second patch_init finds every flag already true and
        // posts "[]".
        for (String event : events) {
            switch (event) {
                case PATCH_INIT: {
                    // A null dcIds skips the post entirely, while an empty array still posts "[]".
                    if (Objects.isNull(this.dcIds)) {
                        break;
                    }
                    // 数据中心版本初始化上报
                    DataReportPoster.post(envId, patchInitReport(this.dcIds));
                    break;
                }
                case PATCH_UPGRADE: {
                    // 升级结果汇总
                    if (envId != 0 && !Objects.isNull(status) && !Objects.isNull(patchInfo)) {
                        DataReportPoster.post(envId, patchUpgradeReport(envId, status, patchInfo));
                    }
                    break;
                }
                // Unknown events are only logged, and the loop goes on with the next event.
                default:
                    LOGGER.error(ResManager.loadKDString("数据报告失败。未获取到有效的事件类型。",
                            "UpgradeDataReporter_0", "bos-mc-upgrade"));
            }
        }
    }

    /**
     * 升级之前，首次检测到数据中心下的版本号组合，向入驻平台上报。
     */
    public static String patchInitReport(Long[] dcIds) {
        // 初始化里面没有env_id, 不包了
        JSONArray patchInits = new JSONArray();
        // One ctime is shared by every entry built in this call.
        long ctime = new Date().getTime();
        for (Long dcId : dcIds) {
            JSONObject patchInit = new JSONObject();
            patchInit.put(EVENT_NAME, PATCH_INIT);
            patchInit.put(CTIME, ctime);
            // The row for this data center may be absent on first sight; the next block creates
            // it.
            DynamicObject initStatus = BusinessDataServiceHelper.loadSingle("mc_dcversion_status",
                    "dcid,initstatus,createtime",
                    new QFilter[]{new QFilter("dcid", "=", dcId)});
            // The new row is saved with initstatus false before any version data is read, so it
            // exists even if the query below fails.
            if (Objects.isNull(initStatus)) {
                initStatus = BusinessDataServiceHelper.newDynamicObject("mc_dcversion_status");
                initStatus.set("dcid", dcId);
                initStatus.set("initstatus", Boolean.FALSE);
                initStatus.set("createtime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{initStatus});
            }
            // 若未曾上报过版本信息初始化数据(根据mc_dcversion_status中该数据中心初始化状态是否已置为true判断)
            if (!initStatus.getBoolean("initstatus")) {
                // patchInit is built for every dcId, but it gets a dc_id and joins the result only
                // in this branch; already-reported data centers are dropped.
                patchInit.put(DCID, dcId);
                JSONObject var = new JSONObject();

                // 该数据中心下的所有版本信息
                List<String> productNames = new ArrayList<>();
                List<String> productNums = new ArrayList<>();
                List<String> dstVersions = new ArrayList<>();
                List<String> displayDstVersions = new ArrayList<>();
                try {
                    // The four lists are filled in step, so position i in each joined string comes
                    // from the same row. For example, two rows give product_names "A|B" and
                    // dst_versions "v1|v2". With no rows, each field is "" and the flag is still
                    // set true.
                    DynamicObjectCollection dcVersions = QueryServiceHelper.query("mc_datacenter_versions",
                            "datacenterid,productname,productnumber,version,displayname",
                            new QFilter[]{new QFilter("datacenterid", "=", dcId)});
                    for (DynamicObject dcVersion : dcVersions) {
                        productNames.add(dcVersion.getString("productname"));
                        productNums.add(dcVersion.getString("productnumber"));
                        dstVersions.add(dcVersion.getString("version"));
                        displayDstVersions.add(dcVersion.getString("displayname"));
                    }
                    // 组装该数据中心的版本信息，并将mc_dcversion_status中该数据中心初始化状态置为true
                    initStatus.set("initstatus", Boolean.TRUE);
                    // createtime is reset to the time of reporting, not kept from the first
                    // sighting.
                    initStatus.set("createtime", new Date());
                    var.put(PRODUCT_NAME, String.join("|", productNames));
                    var.put(PRODUCT_NUM, String.join("|", productNums));
                    var.put(DST_VERSION, String.join("|", dstVersions));
                    var.put(DISPLAY_DST_VERSION, String.join("|", displayDstVersions));
                    patchInit.put(VAR, var);
                    // The entry is added only after its flag has been saved, so a failure before
                    // this point leaves the data center to be reported again on a later call.
                    SaveServiceHelper.update(initStatus);
                    patchInits.add(patchInit);
                } catch (Exception e) {
                    LOGGER.error("patch_init data report failed", e);
                    // Any failure stops the batch and returns the entries already built for
                    // earlier data centers in this call, whose flags are already saved.
                    return patchInits.toJSONString();
                }
            }
        }

        // The result is a JSON array string, and it is "[]" when no data center needed reporting.
        return patchInits.toJSONString();
    }

    /**
     * 将一次升级任务(以upgradeId标识)的整体状态及各个过程的状态和耗时组装为上报数据
     */
    public static String patchUpgradeReport(long envId, JSONObject status, PatchInfo patchInfo) {
        // Element 0 is always the global record; the process records follow in the order of the
        // info array.
        JSONArray patchUpgrade = new JSONArray();
        JSONObject globalStatus = new JSONObject();
        // env_id is a string here, but it is the numeric envId in the process records.
        globalStatus.put(ENV_ID, String.valueOf(envId));
        globalStatus.put(EVENT_NAME, PATCH_UPGRADE);
        globalStatus.put(PROCESS_CODE, "global");

        String upgradeId = status.getString("upgradeId");
        globalStatus.put(UPGRADE_ID, upgradeId);
        globalStatus.put(STAT, status.getString("stat"));
        // startTime becomes the time of the global record and of every process record, while ctime
        // is when this report was built.
        Long time = status.getLong("startTime");
        globalStatus.put(TIME, time);
        globalStatus.put(COST, status.getLong("consumingTimeTotal"));
        long ctime = new Date().getTime();
        globalStatus.put(CTIME, ctime);

        // 全局数据携带全部数据中心id
        Object[] dcIds = status.getJSONArray("dcIds").toArray();
        // The full id array goes into the global record, and its length decides below whether
        // process records get a dc_id.
        globalStatus.put(DCID, dcIds);

        JSONObject var = new JSONObject();
        var.put(PRODUCT_NAME, status.getString("products"));
        var.put(PRODUCT_NUM, status.getString("productNumbers"));
        var.put(DST_VERSION, status.getString("dstVersion"));
        String displayDstVersion = status.getString("displayDstVersion");
        var.put(DISPLAY_DST_VERSION, displayDstVersion);
        var.put(SRC_VERSION, status.getString("srcVersion"));
        var.put(DISPLAY_SRC_VERSION, status.getString("displaySrcVersion"));
        var.put(ISV, status.getString("isv"));
        // patch_name reuses the display target version rather than a separate field.
        var.put(PATCH_NAME, displayDstVersion);
        // If the type cannot be derived, for example from an empty product map, the whole report
        // becomes null and no partial data is returned.
        try {
            var.put(UPGRADE_TYPE, getUpgradeType(patchInfo));
        } catch (Exception e) {
            LOGGER.error("patch_upgrade data report failed", e);
            return null;
        }

        globalStatus.put(VAR, var);
        patchUpgrade.add(globalStatus);

        // With exactly one data center, each process record carries that id as dc_id; with zero or
        // several, process records have no dc_id.
        boolean isSingleDC = false;
        if (dcIds.length == 1) {
            isSingleDC = true;
        }

        JSONArray info = status.getJSONArray("info");

        // Any failure in one process entry, such as an element that is not a JSONObject, discards
        // all records and returns null.
        try {
            for (Object processInfo : info) {
                JSONObject processStatus = new JSONObject();
                JSONObject processJson = (JSONObject) processInfo;

                processStatus.put(ENV_ID, envId);
                processStatus.put(EVENT_NAME, PATCH_UPGRADE);
                processStatus.put(UPGRADE_ID, upgradeId);
                processStatus.put(TIME, time);
                processStatus.put(CTIME, ctime);

                String description = processJson.getString("description");
                String processCode = processJson.getString("processCode");
                String processStat = processJson.getString("status");
                Long consumingTime = processJson.getLong("consumingTime");

                processStatus.put(PROCESS_CODE, processCode);
                processStatus.put(STAT, processStat);
                processStatus.put(COST, consumingTime);
                if (isSingleDC) {
                    processStatus.put(DCID, dcIds[0]);
                }

                JSONObject processVar = new JSONObject();
                processVar.put("desc", description);

                processStatus.put(VAR, processVar);

                patchUpgrade.add(processStatus);
            }
        } catch (Exception e) {
            LOGGER.error("patch_upgrade data report failed", e);
            return null;
        }
        return patchUpgrade.toJSONString();
    }


    /**
     * 获取补丁包类型
     *
     * @param patchInfo 补丁信息
     * @return String 补丁类型
     */
    private static String getUpgradeType(PatchInfo patchInfo) {
        // THIRD is the fallback when neither the format version nor the isv matches below.
        String type = PatchType.THIRD.name();
        ArrayList<String> prodNums = new ArrayList();
        // Only the first key in the map's iteration order is used; an empty map makes get(0)
        // throw, and the caller turns that into a null report.
        patchInfo.getProductInfo().forEach((k, v) -> {
            prodNums.add(k);
        });

        ProductInfo productInfo = patchInfo.getProductInfo().get(prodNums.get(0));
        String prodNum = productInfo.getNumber();
        String isv = productInfo.getIsv();
        String formatVer = productInfo.getFormatVer();

        // Format version is checked before isv. For example, formatVer "3.0" gives SINGLE_SEP
        // whatever the isv is; only unmatched versions fall through to the isv test.
        if (("2.0".equals(formatVer) || "3.0".equals(formatVer))) {
            return PatchType.SINGLE_SEP.name();
        } else if ("3.1".equals(formatVer)) {
            return PatchType.EMERGENCY_SEP.name();
        } else if ("3.2".equals(formatVer)) {
            return PatchType.LANG_SEP.name();
        } else if ("kingdee".equals(isv)) {
            // For the matching isv, a product number starting with one of these language prefixes
            // gives LANG, and any other gives NORMAL.
            if (prodNum.startsWith("cosmic_biz_lang") || prodNum.startsWith("cosmic_bos_lang") || prodNum.startsWith("cosmic_lang_en_US")) {
                return PatchType.LANG.name();
            } else {
                return PatchType.NORMAL.name();
            }
        } else {
            return type;
        }

    }

}
