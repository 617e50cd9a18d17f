/*
 * Reads upgrade history records from the mc_upgrade_status entity, fills in their missing fields,
 * and runs the actions offered on the history list. getUpgradeHistories formats rows that already
 * carry an environment name. Rows without one are rebuilt by getUpgradeLogs from their JSON
 * statuslog: each log is split into one row per data center id, left-joined with data centers and
 * their tenants, then grouped back to one row per upgrade. On the list, customPackageData decides
 * which operation buttons show, operate checks the chosen action and asks for confirmation, and
 * callback acts on the same focused row once the confirm callback id comes back. appendUpgradeLog
 * writes an upgrade's final status onto its record, and showLogDetail opens either the local
 * progress view or a detail form for a remote environment.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.mc.Constants;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.data.algo.GroupConcatFunction;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.mc.validate.service.ValidateDispatcher;
import kd.bos.mc.version.DisplayNameWrapper;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

/**
 * 升级日志工具类
 */
public class UpgradeLogUtil {

    /**
     * Used only to log table and index creation steps and the inputs of a patch build that
     * returned nothing.
     */
    private static final Logger LOG = LoggerBuilder.getLogger(UpgradeLogUtil.class);

    /**
     * Columns that getUpgradeHistories reads; the text columns after id are the ones
     * processHistoricalData overwrites when envname is blank.
     */
    private static final String SELECT_PROPERTIES =
            "id,createtime,envname,srcversion,desversion,costtime,result,products,datacenters,tenants";

    /**
     * One key names every Algo query and the temporary data set builder in this class, so all of
     * them share the same Algo context.
     */
    private static final String ALGO_KEY = UpgradeLogUtil.class.getName();

    /**
     * Resource module under which every ResManager.loadKDString message of this class is looked
     * up.
     */
    private static final String MODULE = "bos-mc-upgrade";

    /**
     * Prefers displaySrcVersion and falls back to srcVersion when it is empty. For example,
     * {"srcVersion":"a","displaySrcVersion":""} yields "a". insertTempData applies it to the
     * parsed statuslog.
     */
    public static final DisplayNameWrapper<JSONObject> SRC_VERSION_WRAPPER = x -> StringUtils.isEmpty(x.getString("displaySrcVersion")) ? x.getString("srcVersion") : x.getString("displaySrcVersion");

    /**
     * Same fallback rule as SRC_VERSION_WRAPPER, applied to displayDstVersion and dstVersion.
     */
    public static final DisplayNameWrapper<JSONObject> DST_VERSION_WRAPPER = x -> StringUtils.isEmpty(x.getString("displayDstVersion")) ? x.getString("dstVersion") : x.getString("displayDstVersion");

    /**
     * 更新升级日志记录的结果、耗时、版本、产品、数据中心及租户
     */
    public static void appendUpgradeLog(UpgradeStatus upgradeStatus) {
        // 结果、耗时、集群、版本、升级产品
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(upgradeStatus.getUpdateId(), "mc_upgrade_status");
        // Stores the status as its enum code rather than its name. customPackageData compares
        // against these codes, and insertTempData converts log names to the same codes.
        dynamicObject.set("result", upgradeStatus.getStat().getCode());
        // Stores the raw consuming total. getUpgradeHistories later parses it with Long.parseLong
        // and formats it, so the column must hold plain digits.
        dynamicObject.set("costtime", upgradeStatus.getConsumingTimeTotal());
        dynamicObject.set("envnumber", upgradeStatus.getEnvNum());
        dynamicObject.set("envname", upgradeStatus.getEnvName());
        // Display versions win over raw ones, the same rule the two wrappers apply to JSON logs,
        // so both write paths show the same text.
        String srcVersion = StringUtils.isEmpty(upgradeStatus.getDisplaySrcVersion()) ?
                upgradeStatus.getSrcVersion() : upgradeStatus.getDisplaySrcVersion();
        dynamicObject.set("srcversion", srcVersion);
        String dstVersion = StringUtils.isEmpty(upgradeStatus.getDisplayDstVersion()) ?
                upgradeStatus.getDstVersion() : upgradeStatus.getDisplayDstVersion();
        dynamicObject.set("desversion", dstVersion);
        dynamicObject.set("products", upgradeStatus.getProducts());
        // 数据中心，存储数据中心的 name
        try (DataSet data = getDataCenters(upgradeStatus.getDcIds())) {
            // Both sets are sized by the id count and drop duplicates, so two data centers of one
            // tenant leave one tenant name. The order of names in the joined string follows the
            // HashSet, not the query.
            Set<String> datacenters = new HashSet<>(upgradeStatus.getDcIds().size());
            Set<String> tenants = new HashSet<>(upgradeStatus.getDcIds().size());
            // When no rows come back, both columns are saved as empty strings.
            if (data != null && !data.isEmpty()) {
                data.forEach(datum -> {
                    datacenters.add(datum.getString("datacenterName"));
                    tenants.add(datum.getString("tenantName"));
                });
            }
            dynamicObject.set("datacenters", String.join(",", datacenters));
            // 存储租户的 name
            dynamicObject.set("tenants", String.join(",", tenants));
            // Saving happens inside the try block, so the DataSet stays open until the names are
            // collected and is closed after the save.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * Reads only the statuslog JSON of the record and maps it onto UpgradeStatus. When no record
     * has the id, the result stays null.
     */
    public static UpgradeStatus getUpgradeStatus(long updateId) {
        UpgradeStatus result = null;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("mc_upgrade_status",
                "id,statuslog",
                new QFilter[]{
                        new QFilter("id", "=", updateId)
                });
        if (Objects.nonNull(dynamicObject)) {
            String json = dynamicObject.getString("statuslog");
            result = JSON.parseObject(json, UpgradeStatus.class);
        }
        return result;
    }

    /**
     * 获取升级日志数据
     *
     * @return key 为 updateid, value 为对应的日志
     */
    public static Map<String, JSONObject> getUpgradeLogs(List<Long> updateIds) {
        // 1. 从升级日志表中获取基本日志信息
        try (DataSet logs = getUpgradeStatusLogs(updateIds)) {
            // An empty query yields an empty map rather than null, so processHistoricalData can
            // test it with isEmpty.
            if (logs == null || logs.isEmpty()) {
                return new HashMap<>(0);
            }
            // 2. 补充数据中心
            String[] selectFields = getDcLogsFields();
            // 由于一次升级可能有多个升级数据中心，故根据 JSONArray 类型数据 dcIds 放到临时对象中编排
            try (DataSet tempData = createTempData(logs)) {
                // Every data center is loaded because the wanted ids are only known after
                // createTempData has expanded each statuslog's dcIds.
                try (DataSet dcData = getDataCenters(null)) {
                    // The left join keeps every expanded upgrade row. A row whose datacenters
                    // value matches no data center id still appears, with null names.
                    try (DataSet rows = tempData.join(dcData, JoinType.LEFT)
                            .on("datacenters", "id")
                            .select(selectFields)
                            .finish()) {
                        // Grouping on all nine common fields folds the per-data-center rows back
                        // into one row per upgrade, and GroupConcatFunction joins the names.
                        // Example: an upgrade with dcIds [11,12] gives two joined rows, then one
                        // row holding both data center names.
                        String[] groupFields = getGroupFields();
                        try (DataSet datacenterGroup = rows.groupBy(groupFields)
                                .agg(new GroupConcatFunction(), "datacenterName", "datacenters")
                                .finish()) {
                            // A second grouping over the same joined rows with the same keys
                            // produces the tenant names. Because the keys are identical,
                            // getDcUpdateLogs can join the two grouped sets back together.
                            try (DataSet tenantGroup = rows.groupBy(groupFields)
                                    .agg(new GroupConcatFunction(), "tenantName", "tenants")
                                    .finish()) {
                                Map<String, JSONObject> info = new HashMap<>(0);
                                try (DataSet data = getDcUpdateLogs(datacenterGroup, tenantGroup)) {
                                    for (Row datum : data) {
                                        JSONObject item = new JSONObject();
                                        item.put("updateid", datum.getLong("updateid"));
                                        item.put("createtime", datum.getDate("createtime"));
                                        item.put("envnumber", datum.getString("envnumber"));
                                        item.put("envname", datum.getString("envname"));
                                        item.put("srcversion", datum.getString("srcversion"));
                                        item.put("desversion", datum.getString("desversion"));
                                        item.put("costtime", datum.getString("costtime"));
                                        item.put("result", datum.getString("result"));
                                        item.put("products", datum.getString("products"));
                                        item.put("datacenters", datum.getString("datacenters"));
                                        item.put("tenants", datum.getString("tenants"));
                                        // Keyed by the update id as text, the same form
                                        // processHistoricalData gets from history.getString("id").
                                        // A repeated update id would overwrite the earlier entry.
                                        info.put(datum.getString("updateid"), item);
                                    }
                                }
                                return info;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取升级日志
     */
    public static DataSet getUpgradeStatusLogs(List<Long> updateIds) {
        // Limits the records to the requested update ids.
        QFilter filter = new QFilter("id", "in", updateIds);
        String joinEntityProperty = "mc_environment_entity.id";
        // A left join keeps records whose environment no longer resolves, with null envnumber and
        // envname. insertTempData then takes those values from the statuslog instead.
        QFilter qFilter = QFilter.join("envid", joinEntityProperty, null, ORMHint.JoinHint.LEFT, true);
        String selectFields = getStatusLogsFields();
        QFilter[] filters = {qFilter, filter};
        return QueryServiceHelper.queryDataSet(ALGO_KEY, "mc_upgrade_status", selectFields, filters, null);
    }

    /**
     * 获取数据中心信息
     */
    public static DataSet getDataCenters(List<Long> dcIds) {
        // Joins each data center to its tenant so that getDatacenterFields can select
        // mc_tenants.name. Both branches below keep this join.
        QFilter filter = QFilter.join("tenantid", "mc_tenants.id");
        String datacenterFields = getDatacenterFields();
        DataSet data;
        // Null ids return every data center; getUpgradeLogs passes null to get the full set for
        // its join. Empty ids, as of an upgrade without data centers, return none.
        if (dcIds == null) {
            data = QueryServiceHelper.queryDataSet(ALGO_KEY, "mc_datacenter_entity", datacenterFields,
                    filter.toArray(), null);
        } else {
            QFilter qFilter = new QFilter("id", "in", dcIds);
            QFilter[] filters = {filter, qFilter};
            data = QueryServiceHelper.queryDataSet(ALGO_KEY, "mc_datacenter_entity", datacenterFields, filters, null);
        }
        return data;
    }

    /**
     * 操作列的条件判断
     */
    public static void customPackageData(PackageDataEvent event, String opListKey) {
        // Only operation-column cells are handled. Any other formatted value passes through
        // unchanged.
        Object source = event.getSource();
        if (source instanceof ListOperationColumnDesc) {
            // The formatted value of an operation column is its list of buttons. An empty list
            // returns before the per-row task id query.
            List<OperationColItem> items = (List<OperationColItem>) event.getFormatValue();
            if (items == null || items.isEmpty()) {
                return;
            }
            String key = ((ListOperationColumnDesc) source).getKey();
            // Only the operation column whose key equals opListKey is adjusted; other operation
            // columns keep their buttons as they are.
            if (StringUtils.equals(opListKey, key)) {
                // 游客用户，或没有发布集群权限的普通用户，不展示重新升级与回滚
                boolean hasNotPerm = UserUtils.isGuestUser()
                        || UserUtils.isNormalUser() && !PermissionServiceHelper.clusterUpdate();
                DynamicObject row = event.getRowData();
                // 重新升级、回滚升级
                boolean isShowRestart;
                boolean isShowRollback;
                // Because && binds before ||, guests are always denied, normal users are denied
                // without clusterUpdate permission, and any other user goes on to the result
                // check.
                if (hasNotPerm) {
                    isShowRestart = isShowRollback = false;
                } else {
                    String result = DynamicObjectUtils.getString(row, "result");
                    // Only code "0" enables restart, and every branch leaves rollback hidden.
                    // Switching on a String throws NullPointerException when it is null, so each
                    // row is expected to carry a result.
                    switch (result) {
                        case "0":
                            isShowRestart = true;
                            isShowRollback = false;
                            break;
                        case "1":
                            isShowRestart = isShowRollback = false;
                            break;
                        default:
                            isShowRestart = isShowRollback = false;
                    }
                }
                // The validation task id is queried for each row. A value of 0 means no validation
                // record exists, the same test showValidateRecord applies.
                long updateId = row.getLong("id");
                long taskId = ValidateDispatcher.queryTaskId(updateId);
                // 根据条件，设置列是否可见
                for (OperationColItem item : items) {
                    String operationKey = item.getOperationKey();
                    // Buttons are matched by the suffix of their operation key, so any prefix
                    // works. Buttons with other suffixes keep their current visibility.
                    if (operationKey.endsWith("restart")) {
                        item.setVisible(isShowRestart);
                    } else if (operationKey.endsWith("rollback")) {
                        item.setVisible(isShowRollback);
                        // 校验记录
                    } else if (operationKey.endsWith("validate_record")) {
                        item.setVisible(taskId != 0);
                    }
                }
            }
        }
    }

    /**
     * 操作处理
     */
    public static void operate(IFormView view, String listKey, String operateKey) {
        BillList list = view.getControl(listKey);
        // Every action applies to the focused row. Restart and rollback only run their checks and
        // show a confirmation here, passing operateKey as the callback id that later reaches
        // callback.
        long updateId = (Long) list.getFocusRowPkId();
        // 查看明细
        if (operateKey.endsWith("detail")) {
            // true marks the detail as opened from the history list; a detail opened after a
            // restart passes false instead.
            showLogDetail(view, updateId, true);
        } else if (operateKey.endsWith("restart")) {
            // 重新升级
            restart(view, updateId, operateKey);
        } else if (operateKey.endsWith("rollback")) {
            rollback(view, updateId, operateKey);
        } else if (operateKey.endsWith("validate_record")) {
            showValidateRecord(view, updateId);
        }
    }

    /**
     * 回调处理
     */
    public static void callback(IFormView view, String listKey, String callbackId) {
        BillList list = view.getControl(listKey);
        // The callback acts on the focused row, the same row that operate() used when it asked
        // for confirmation.
        long updateId = (Long) list.getFocusRowPkId();
        // The status log is read again here rather than carried over from operate, so the action
        // works on the record as stored when the user confirms.
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (callbackId.endsWith("restart")) {
            // The overloads that take a JSONObject do the actual work; the overloads that take a
            // String only validate and ask for confirmation.
            restart(view, updateId, statusLog);
        } else if (callbackId.endsWith("rollback")) {
            rollback(view, updateId, statusLog);
        }
        // 刷新列表数据
        list.refreshData();
    }

    /**
     * Combines the data center grouping and the tenant grouping into one row per upgrade.
     */
    private static DataSet getDcUpdateLogs(DataSet datacenterGroup, DataSet tenantGroup) {
        List<String> fields = getCommonFields();
        fields.add("datacenters");
        // Rows must match on all nine common columns. The output takes the common fields and
        // datacenters from the left set and tenants from the right.
        return datacenterGroup.join(tenantGroup)
                .on("updateid", "updateid")
                .on("createtime", "createtime")
                .on("envnumber", "envnumber")
                .on("envname", "envname")
                .on("result", "result")
                .on("srcversion", "srcversion")
                .on("desversion", "desversion")
                .on("costtime", "costtime")
                .on("products", "products")
                .select(fields.toArray(new String[0]), new String[]{"tenants"})
                .finish();
    }

    /**
     * 添加数据中心升级状态
     */
    private static void appendUpgradeDcLog(JSONObject upgradeLog, DynamicObject updateStatus) {
        // Copies the per-data-center timing and status from the JSON log into the entryentity rows
        // of the record. Each early return below leaves the existing rows untouched.
        JSONArray info = upgradeLog.getJSONArray("info");
        if (info == null || info.isEmpty()) {
            return;
        }
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(updateStatus, "entryentity");
        if (entryEntities == null) {
            return;
        }
        // 获取数据中心升级明细
        JSONObject item = (JSONObject) info.stream()
                .filter(x -> StringUtils.equals(
                        ((JSONObject) x).getString("processCode"), "datacentersUpdate"))
                .findFirst().orElse(null);
        // Only the first info step whose processCode is datacentersUpdate is used.
        if (item == null || item.isEmpty()) {
            return;
        }
        // 获取数据中心升级明细的子项
        JSONObject dcInfo = item.getJSONObject("dc_info");
        // dc_info maps each data center id to its start time, finish time and status.
        if (dcInfo == null || dcInfo.isEmpty()) {
            return;
        }
        // 清除所有记录，然后添加
        entryEntities.clear();
        // The rows are cleared just before this loop, so running it again replaces the rows
        // instead of duplicating them.
        for (Map.Entry<String, Object> entry : dcInfo.entrySet()) {
            JSONObject data = (JSONObject) entry.getValue();
            DynamicObject entryEntity = entryEntities.addNew();
            // 数据中心，key 为 DC 的主键
            long dcId = Long.parseLong(entry.getKey());
            // Each key must parse as a long; a non-numeric key makes Long.parseLong throw.
            entryEntity.set("dcid", dcId);
            // 开始时间
            Date startTime = new Date(data.getLongValue("startTime"));
            // fastjson's getLongValue returns 0 for a missing value, so a missing time becomes the
            // epoch start instead of null.
            entryEntity.set("starttime", startTime);
            // 结束时间
            Date finishTime = new Date(data.getLongValue("finishTime"));
            entryEntity.set("finishtime", finishTime);
            // 状态，按枚举名转为编码
            String status = UpgradeStatusEnum.getByName(data.getString("status")).getCode();
            // The status name from JSON is stored as its enum code, the same form appendUpgradeLog
            // writes into result.
            entryEntity.set("status", status);
        }
    }

    /**
     * 获取升级记录相关字段
     */
    private static String getStatusLogsFields() {
        // The environment number and name come from the joined environment entity under the
        // aliases envnumber and envname, which insertTempData reads.
        List<String> selectFields = new ArrayList<>(5);
        selectFields.add("id");
        selectFields.add("createtime");
        selectFields.add("statuslog");
        selectFields.add("mc_environment_entity.number as envnumber");
        selectFields.add("mc_environment_entity.name as envname");
        return String.join(",", selectFields);
    }

    /**
     * 获取数据中心相关字段
     */
    private static String getDatacenterFields() {
        // The aliases datacenterName and tenantName are the names that appendUpgradeLog reads and
        // that getDcLogsFields selects after the join.
        List<String> selectFields = new ArrayList<>(3);
        selectFields.add("id");
        selectFields.add("name as datacenterName");
        // 租户名称
        selectFields.add("mc_tenants.name as tenantName");
        return String.join(",", selectFields);
    }

    /**
     * Builds a new list on each call, so callers can append their own columns without affecting
     * one another. These nine columns are the join and grouping keys.
     */
    private static List<String> getCommonFields() {
        List<String> selectFields = new ArrayList<>(10);
        selectFields.add("updateid");
        selectFields.add("createtime");
        selectFields.add("envnumber");
        selectFields.add("envname");
        selectFields.add("srcversion");
        selectFields.add("desversion");
        selectFields.add("costtime");
        selectFields.add("result");
        selectFields.add("products");
        return selectFields;
    }

    /**
     * Columns kept after the data center join: the common fields plus the two names that are
     * concatenated next.
     */
    private static String[] getDcLogsFields() {
        List<String> selectFields = getCommonFields();
        selectFields.add("datacenterName");
        selectFields.add("tenantName");
        return selectFields.toArray(new String[0]);
    }

    /**
     * Grouping on every common field keeps all upgrade attributes while folding the data center
     * rows together.
     */
    private static String[] getGroupFields() {
        List<String> fields = getCommonFields();
        return fields.toArray(new String[0]);
    }

    /**
     * The column order must match the value array appended in insertTempData: updateid,
     * createtime, envnumber, envname, srcversion, desversion, costtime, datacenters, result,
     * products, tenants.
     */
    private static DataSetBuilder createTempDataBuilder() {
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("updateid", DataType.LongType));
        fields.add(new Field("createtime", DataType.DateType, Boolean.TRUE));
        fields.add(new Field("envnumber", DataType.StringType));
        fields.add(new Field("envname", DataType.StringType));
        fields.add(new Field("srcversion", DataType.StringType));
        fields.add(new Field("desversion", DataType.StringType));
        fields.add(new Field("costtime", DataType.StringType));
        // Holds a single data center id per row, matched against the data center id in the join of
        // getUpgradeLogs.
        fields.add(new Field("datacenters", DataType.LongType));
        fields.add(new Field("result", DataType.StringType));
        fields.add(new Field("products", DataType.StringType));
        fields.add(new Field("tenants", DataType.StringType));
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        return Algo.create(ALGO_KEY).createDataSetBuilder(rowMeta);
    }

    /**
     * Turns each statuslog into one row per data center id. A log without dcIds gets a single row
     * with id 0; a log with [11,12] gets two rows that differ only in datacenters.
     */
    private static DataSet createTempData(DataSet data) {
        DataSetBuilder builder = createTempDataBuilder();
        for (Row datum : data) {
            String statusLog = datum.getString("statuslog");
            // Records with a blank statuslog produce no rows, so they are absent from the map and
            // keep their stored columns.
            if (StringUtils.isBlank(statusLog)) {
                continue;
            }
            JSONObject upgradeLog = JSON.parseObject(statusLog);
            JSONArray dcIds = upgradeLog.getJSONArray("dcIds");
            if (dcIds == null || dcIds.isEmpty()) {
                insertTempData(builder, datum, upgradeLog, 0L);
            } else {
                for (Object dcId : dcIds) {
                    insertTempData(builder, datum, upgradeLog, dcId);
                }
            }
        }
        return builder.build();
    }

    private static void insertTempData(DataSetBuilder builder, Row datum, JSONObject upgradeLog, Object dcId) {
        // Values from the joined environment win. The statuslog's envNum and envName only fill
        // blanks, for example when the left join found no environment.
        String clusterNumber = datum.getString("envnumber");
        if (StringUtils.isBlank(clusterNumber)) {
            clusterNumber = upgradeLog.getString("envNum");
        }
        String clusterName = datum.getString("envname");
        if (StringUtils.isBlank(clusterName)) {
            clusterName = upgradeLog.getString("envName");
        }
        long updateId = datum.getLong("id");
        Date createTime = datum.getDate("createtime");
        String srcVersion = SRC_VERSION_WRAPPER.getDisplayName(upgradeLog);
        String dstVersion = DST_VERSION_WRAPPER.getDisplayName(upgradeLog);
        // getLong returns a Long, and unboxing null throws, so every parsed statuslog must carry
        // consumingTimeTotal.
        long consumingTimeTotal = upgradeLog.getLong("consumingTimeTotal");
        String costTime = CommonUtils.formatTime(consumingTimeTotal);
        String stat = upgradeLog.getString("stat");
        // Converts the status name to the code form that customPackageData compares against.
        String result = UpgradeStatusEnum.getByName(stat).getCode();
        Object products = upgradeLog.get("products");
        // The final " " is a placeholder for tenants. getDcUpdateLogs takes tenants from the
        // tenant grouping instead.
        builder.append(new Object[]{updateId, createTime, clusterNumber, clusterName, srcVersion, dstVersion,
                costTime, dcId, result, products, " "});
    }

    /**
     * Tables are created before constraints because the key and index statements refer to these
     * tables.
     */
    private static void updateDatabase() {
        createTable();
        createConstraint();
    }

    /**
     * 创建升级日志表
     */
    private static void createTable() {
        // 创建升级记录与升级数据中心的对应关系表
        LOG.info("begin create T_MC_UPGRADESTATUS_D");
        StringBuilder builder = new StringBuilder();
        // The IF NOT EXISTS check against KSQL_USERTABLES turns the statement into a no-op when
        // the table already exists, so it can be run again.
        builder.append(
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MC_UPGRADESTATUS_D') ");
        builder.append(" CREATE TABLE T_MC_UPGRADESTATUS_D ( ");
        // The columns correspond by name to the dcid, starttime, finishtime and status fields that
        // appendUpgradeDcLog sets on each entry row.
        builder.append(" FID BIGINT DEFAULT 0 NOT NULL, ");
        builder.append(" FENTRYID BIGINT DEFAULT 0 NOT NULL, ");
        builder.append(" FSEQ INT DEFAULT 0 NOT NULL, ");
        builder.append(" FDCID BIGINT DEFAULT 0 NOT NULL, ");
        builder.append(" FSTARTTIME DATETIME, ");
        builder.append(" FFINISHTIME DATETIME, ");
        builder.append(" FSTATUS CHAR(2) DEFAULT ' ' NOT NULL); ");
        DB.execute(DBRoute.base, builder.toString());
        LOG.info("end create T_MC_UPGRADESTATUS_D");

        // 创建升级记录扩展表
        LOG.info("begin create T_MC_UPGRADESTATUS_X");
        builder = new StringBuilder();
        builder.append(
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MC_UPGRADESTATUS_X')  ");
        builder.append(" CREATE TABLE T_MC_UPGRADESTATUS_X ( ");
        // These columns correspond by name to the fields appendUpgradeLog sets: result, costtime,
        // environment, versions, products, data centers and tenants.
        builder.append(" FID BIGINT DEFAULT 0 NOT NULL, ");
        builder.append(" FENVNAME VARCHAR(50) DEFAULT ' ' NOT NULL, ");
        builder.append(" FSRCVERSION NCLOB, ");
        builder.append(" FDESVERSION NCLOB, ");
        builder.append(" FCOSTTIME VARCHAR(50) DEFAULT '0' NOT NULL, ");
        builder.append(" FRESULT CHAR(2) DEFAULT ' ' NOT NULL, ");
        builder.append(" FENVNUMBER VARCHAR(100) DEFAULT ' ' NOT NULL, ");
        builder.append(" FDATACENTERS NCLOB, ");
        builder.append(" FPRODUCTS NCLOB, ");
        builder.append(" FTENANTS NCLOB, ");
        builder.append(" FTYPE CHAR(1) DEFAULT ' ' NOT NULL); ");
        DB.execute(DBRoute.base, builder.toString());
        LOG.info("end create T_MC_UPGRADESTATUS_X");
    }

    private static void createConstraint() {
        LOG.info("begin create PK_T_MC_UPGRADESTATUS_D");
        // Calls the P_ALTERPK procedure with the key name, table and column. FENTRYID keys the
        // data center table and FID keys the extension table.
        DB.execute(DBRoute.base,
                "EXEC P_ALTERPK 'PK_T_MC_UPGRADESTATUS_D', 'T_MC_UPGRADESTATUS_D', 'FENTRYID', '1';");
        LOG.info("end create PK_T_MC_UPGRADESTATUS_D");

        LOG.info("begin create IDX_MC_UPGRADESTATUS_D");
        // Indexes FDCID for lookups by data center, using the same exists check so it is created
        // only once.
        DB.execute(DBRoute.base, "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = " +
                "'IDX_MC_UPGRADESTATUS_D')  CREATE INDEX IDX_MC_UPGRADESTATUS_D ON T_MC_UPGRADESTATUS_D ( FDCID );");
        LOG.info("end create IDX_MC_UPGRADESTATUS_D");

        LOG.info("begin create PK_T_MC_UPGRADESTATUS_X");
        DB.execute(DBRoute.base,
                "EXEC P_ALTERPK 'PK_T_MC_UPGRADESTATUS_X', 'T_MC_UPGRADESTATUS_X', 'FID', '1';");
        LOG.info("end create PK_T_MC_UPGRADESTATUS_X");

        LOG.info("begin create IDX_MC_UPGRADESTATUS_X_ENV");
        // Indexes FENVNUMBER for lookups by environment, with the same guard.
        DB.execute(DBRoute.base, "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = " +
                "'IDX_MC_UPGRADESTATUS_X_ENV')  CREATE INDEX IDX_MC_UPGRADESTATUS_X_ENV ON " +
                "T_MC_UPGRADESTATUS_X ( FENVNUMBER );");
        LOG.info("end create IDX_MC_UPGRADESTATUS_X_ENV");
    }

    /**
     * 显示升级日志明细
     */
    public static void showLogDetail(IFormView view, long updateId, boolean isFromHistory) {
        // A missing status log shows an error and opens nothing.
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (Objects.isNull(statusLog)) {
            view.showErrorNotification(
                    ResManager.loadKDString("升级状态信息无法获取，可能相关日志已删除。", "UpgradeLogUtil_0", MODULE, new Object[0]));
            return;
        }
        long envId = statusLog.getLongValue("envId");
        // 若是本地环境
        if (envId == Constants.MC_SELF_ENV_ID) {
            // For the local environment, progress is shown in the current view; any other
            // environment opens the mc_upgrade_detail form in a new main tab.
            showLogDetail(view, statusLog);
        } else {
            // 若远程环境
            FormShowParameter parameter = new FormShowParameter();
            // The page id combines the root page id and the update id, so opening the same record
            // again from the same root gives the same page id.
            parameter.setPageId("upgrade_detail_" + view.getFormShowParameter().getRootPageId() + "_" + updateId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setFormId("mc_upgrade_detail");
            parameter.setCustomParam("updateLog", statusLog);
            // 仅适用于远程环境
            parameter.setCustomParam("updateId", statusLog.get("updateId"));
            parameter.setCustomParam("envId", envId);
            parameter.setCustomParam("isFromHistory", isFromHistory);
            view.showForm(parameter);
        }
    }

    private static void showLogDetail(IFormView view, JSONObject statusLog) {
        UpgradeUtil.showUpgradeProgress(view, statusLog);
    }

    /**
     * 失败重新升级
     */
    private static void restart(IFormView view, long updateId, String callbackId) {
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (Objects.isNull(statusLog)) {
            view.showTipNotification(
                    String.format(
                            ResManager.loadKDString("升级记录[%s]不存在。", "UpgradeLogUtil_1", MODULE, new Object[0]),
                            updateId));
            return;
        }
        // 灰度期间不能重新升级集群
        long envId = statusLog.getLong("envId");
        // The checks run in order: log present, no gray upgrade on the environment, status
        // FAILURE, target version present, data center step present, not a sep patch, at least one
        // failed data center. The first failing check shows a tip and stops.
        if (GrayAppUtils.enableGrayUpgrade(envId)) {
            view.showTipNotification(
                    ResManager.loadKDString("当前集群为灰度升级状态，不可进行失败重新升级操作。", "UpgradeLogUtil_2", MODULE, new Object[0]));
            return;
        }
        // 失败重新升级，判断当前升级记录状态：升级失败之后，才能再次升级
        if (!UpgradeStatusEnum.FAILURE.name().equals(statusLog.getString("stat"))) {
            view.showTipNotification(
                    String.format(ResManager.loadKDString("升级记录[%s]未处于失败状态，无需执行重新升级。", "UpgradeLogUtil_3",
                            MODULE, new Object[0]), updateId));
            return;
        }
        // 判断目标版本是否为空，否则无法重新执行升级
        if (StringUtils.isEmpty(statusLog.getString("dstVersion"))) {
            view.showTipNotification(
                    String.format(ResManager.loadKDString(
                            "升级记录[%s]目标版本信息不存在，无法执行重新升级。", "UpgradeLogUtil_4", MODULE,
                            new Object[0]), updateId));
            return;
        }
        // 是否存在数据中心升级相关记录
        if (!UpdateService.hasDcUpdate(statusLog)) {
            view.showTipNotification(
                    String.format(ResManager.loadKDString(
                            "升级记录[%s]无数据中心升级相关步骤，无需执行重新升级。", "UpgradeLogUtil_5", MODULE,
                            new Object[0]), updateId));
            return;
        }
        // 非全量补丁不支持重新升级，sep 可能为空
        if (Objects.nonNull(statusLog.get("sep")) && statusLog.getBoolean("sep")) {
            // sep may be absent, and unboxing a null Boolean inside && would throw, so the nonNull
            // test has to come first.
            view.showTipNotification(ResManager.loadKDString("非全量补丁暂不支持该操作。", "UpgradeLogUtil_6", MODULE, new Object[0]));
            return;
        }
        // 是否存在数据中心升级失败记录
        List<String> failedDmNames = UpdateService.getFailedDmNames(updateId);
        // Restart needs at least one failed data center name, because the rebuilt patch targets
        // only those names.
        if (failedDmNames.isEmpty()) {
            view.showTipNotification(
                    ResManager.loadKDString("数据中心升级无失败记录，不支持该操作。", "UpgradeLogUtil_7", MODULE, new Object[0]));
            return;
        }
        // 弹出确认框，提示用户操作
        ConfirmCallBackListener listener = new ConfirmCallBackListener(callbackId);
        // The confirmation shows the number of failed records. The callback queries the list again
        // rather than reusing this one.
        view.showConfirm(String.format(
                ResManager.loadKDString("该操作将重新升级 %s 个失败记录，确认执行？", "UpgradeLogUtil_8", MODULE, new Object[0]),
                failedDmNames.size()),
                MessageBoxOptions.YesNo,
                listener);
    }

    private static void restart(IFormView view, Long updateId, JSONObject statusLog) {
        // The failed names are queried again at execution time and become the dmNames of the new
        // patch.
        List<String> failedDmNames = UpdateService.getFailedDmNames(updateId);
        view.showLoading(
                new LocaleString(ResManager.loadKDString("正在加载...", "UpgradeLogUtil_9", MODULE, new Object[0])));
        // Any exception from the checks or the upgrade is shown as an error. The finally block
        // hides the loading indicator on every path.
        try {
            JSONObject newStatusLog = executeUpdate4Restart(updateId, statusLog, failedDmNames);
            // On success, opens the detail of the new upgrade, whose id comes from the returned
            // log, with isFromHistory set to false.
            showLogDetail(view, ObjectUtil.parseLong(newStatusLog.get("updateId")), false);
        } catch (Exception ex) {
            view.showErrorNotification(ex.getMessage());
        } finally {
            view.hideLoading();
        }
    }

    private static void rollback(IFormView view, long updateId, String callbackId) {
        // Checks that the log exists, that a target version is present, and that the log is not
        // itself a rollback. Only then does it ask for confirmation.
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (Objects.isNull(statusLog)) {
            view.showTipNotification(
                    String.format(ResManager.loadKDString("升级记录[%s]不存在。", "UpgradeLogUtil_1", MODULE, new Object[0]),
                            updateId));
            return;
        }
        // 目标版本为空时无法回滚
        if (StringUtils.isEmpty(statusLog.getString("dstVersion"))) {
            view.showTipNotification(
                    String.format(ResManager.loadKDString(
                            "升级记录[%s]目标版本信息不存在，无法执行回滚。", "UpgradeLogUtil_10", MODULE, new Object[0]),
                            updateId));
            return;
        }
        // 判断是否为回滚记录，是则不允许回滚
        Boolean hasRollback = statusLog.getBoolean("hasRollback");
        // A missing hasRollback counts as not a rollback record.
        if (Boolean.TRUE.equals(hasRollback)) {
            view.showTipNotification(ResManager.loadKDString("该升级记录为回滚记录，不可重复执行回滚。",
                    "UpgradeLogUtil_11", MODULE, new Object[0]));
            return;
        }
        // 弹出确认框，提示用户操作
        ConfirmCallBackListener listener = new ConfirmCallBackListener(callbackId);
        view.showConfirm(
                ResManager.loadKDString("该操作将回滚此次升级记录，确认执行？", "UpgradeLogUtil_12", MODULE, new Object[0]),
                MessageBoxOptions.YesNo,
                listener);
    }

    private static void rollback(IFormView view, Long updateId, JSONObject statusLog) {
    }

    /**
     * 展示升级校验记录
     */
    private static void showValidateRecord(IFormView view, long updateId) {
        long taskId = ValidateDispatcher.queryTaskId(updateId);
        // A task id of 0 means no validation record exists; otherwise that record opens read-only
        // in a new main tab.
        if (taskId == 0) {
            view.showTipNotification(String.format(ResManager.loadKDString(
                    "升级记录[%s]无升级校验记录。", "UpgradeLogUtil_13", MODULE, new Object[0]), updateId));
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mc_validate_record");
        parameter.setPkId(taskId);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * 执行更新
     */
    private static JSONObject executeUpdate4Restart(long updateId, JSONObject statusLog, List<String> dmNames)
            throws Exception {
        // Each missing input throws an Exception whose localized message restart then shows to the
        // user.
        if (Objects.isNull(statusLog)) {
            throw new Exception(String.format(
                    ResManager.loadKDString("升级记录[%s]不存在。", "UpgradeLogUtil_1", MODULE, new Object[0]), updateId));
        }
        if (Objects.isNull(statusLog.get("envId"))) {
            throw new Exception(String.format(
                    ResManager.loadKDString("升级记录[%s]无法获取集群信息。", "UpgradeLogUtil_14", MODULE, new Object[0]),
                    updateId));
        }
        // Guarded by the nonNull check above, so unboxing the Long cannot meet null here.
        long envId = statusLog.getLong("envId");
        String productNumbers = statusLog.getString("productNumbers");
        if (StringUtils.isEmpty(productNumbers)) {
            throw new Exception(ResManager.loadKDString(
                    "无法获取待升级产品编码（暂不支持对旧数据进行操作）。", "UpgradeLogUtil_15", MODULE, new Object[0]));
        }
        JSONObject dcInfo = UpdateService.getDcUpdateInfo(statusLog);
        if (Objects.isNull(dcInfo)) {
            throw new Exception(String.format(
                    ResManager.loadKDString("升级记录[%s]无法获取数据中心升级信息。", "UpgradeLogUtil_16", MODULE, new Object[0]),
                    updateId));
        }
        if (Objects.isNull(dcInfo.get("dc_info"))) {
            throw new Exception(String.format(
                    ResManager.loadKDString("升级记录[%s]无法获取数据中心ID。", "UpgradeLogUtil_17", MODULE, new Object[0]),
                    updateId));
        }
        // The ids are the keys of dc_info joined by commas. For example, keys "11" and "12" give
        // "11,12", in the JSONObject's key order.
        String dataCenterIds = String.join(",", dcInfo.getJSONObject("dc_info").keySet());
        Map<String, String> executeUnitMap = new HashMap<>();
        // Only the data center unit is enabled; the app store, static resource and cluster restart
        // units are skipped.
        executeUnitMap.put("mc.upgrade.appstore", String.valueOf(false));
        executeUnitMap.put("mc.upgrade.staticresource", String.valueOf(false));
        executeUnitMap.put("mc.upgrade.clusterrestart", String.valueOf(false));
        executeUnitMap.put("mc.upgrade.datacenter", String.valueOf(true));
        // 目标版本，以 | 或 , 分隔
        String[] dstVersions = statusLog.getString("dstVersion").split("[|,]");
        // 待升级产品编码，不为空
        // 按顺序将产品编码与目标版本对应，缺少的版本记为空
        String[] pns = productNumbers.split("[|,]");
        Map<String, String> pvMap = new HashMap<>(pns.length);
        // Pairs products and versions by position, with an empty version when versions run out.
        // For example, products "p1,p2" with dstVersion "v1" map p1 to v1 and p2 to "". A repeated
        // product keeps its last version.
        for (int i = 0; i < pns.length; i++) {
            String pn = pns[i];
            String dstVersion = i >= dstVersions.length ? "" : dstVersions[i];
            pvMap.put(pn, dstVersion);
        }
        // 补丁描述文件路径，非 cosmic_bos、cosmic_biz 产品必须存在
        String xmlPath = null;
        // The test is a substring match on the whole product string. When either name appears,
        // xmlPath stays null and no descriptor is required.
        if (!productNumbers.contains("cosmic_bos") && !productNumbers.contains("cosmic_biz")) {
            xmlPath = statusLog.getString("xmlPath");
            if (StringUtils.isEmpty(xmlPath)) {
                throw new Exception(ResManager.loadKDString(
                        "非标准补丁描述文件不存在，不支持对该记录进行操作。", "UpgradeLogUtil_18", MODULE, new Object[0]));
            }
        }
        PatchInfo patchInfo = UpgradeUtil.getPatchInfo(envId, xmlPath, productNumbers, dataCenterIds, executeUnitMap,
                dmNames, pvMap);
        // When the patch build returns null, its inputs are logged before the exception so the
        // failure can be traced.
        if (Objects.isNull(patchInfo)) {
            LOG.info(String.format("envId=%s, productNumbers=%s, dataCenterIds=%s", envId, productNumbers, dataCenterIds));
            LOG.info(String.format("failedDmNames=%s", String.join(",", dmNames)));
            throw new Exception(ResManager.loadKDString("构建补丁失败。", "UpgradeLogUtil_19", MODULE, new Object[0]));
        }
        // host 存活检测
        MserviceApiUtil.checkCosmicIsAlive(envId, dataCenterIds);
        // The host liveness check runs before the parameters are built, so a failing check stops
        // the upgrade before it starts.
        UpgradeParam upgradeParam = new UpgradeParam(envId, dataCenterIds, null, productNumbers);
        upgradeParam.setPatchInfo(patchInfo);
        // Returns the new upgrade's status log, whose updateId restart uses to open the detail.
        return FlowControl.getFlowControl().defaultUpgrade(upgradeParam);
    }

    public static DynamicObjectCollection getUpgradeHistories(QFilter[] filters, String orderBy, int start,
                                                              int limit) {
        // Defaults to newest first. start and limit page the query.
        if (StringUtils.isBlank(orderBy)) {
            orderBy = "createtime desc ";
        }
        ORM orm = ORM.create();
        DynamicObjectCollection histories;
        try (DataSet data = orm.queryDataSet(ALGO_KEY, "mc_upgrade_status", SELECT_PROPERTIES, filters, orderBy, start,
                limit)) {
            histories = orm.toPlainDynamicObjectCollection(data);
        }
        if (histories != null && !histories.isEmpty()) {
            List<Long> updateIds = new ArrayList<>(histories.size());
            for (DynamicObject history : histories) {
                String envName = history.getString("envname");
                // Rows with a blank envname are rebuilt from their statuslog. Rows that have one
                // are only formatted: costtime must be numeric text for Long.parseLong, and result
                // is trimmed.
                if (StringUtils.isBlank(envName)) {
                    long updateId = history.getLong("id");
                    updateIds.add(updateId);
                } else {
                    String costTime = history.getString("costtime");
                    history.set("costtime", CommonUtils.formatTime(Long.parseLong(costTime)));
                    String result = history.getString("result");
                    // Trims padding from the stored code, for example "0 " becomes "0", so it
                    // matches the cases in customPackageData.
                    history.set("result", result.trim());
                }
            }
            // Called even when no row needs rebuilding; processHistoricalData returns at once for
            // an empty id list.
            processHistoricalData(updateIds, histories);
            return histories;
        } else {
            return histories;
        }
    }

    private static void processHistoricalData(List<Long> updateIds, DynamicObjectCollection histories) {
        if (updateIds.isEmpty()) {
            return;
        }
        // Only histories whose id appears in the map are overwritten. Those with a blank statuslog
        // keep their stored values.
        Map<String, JSONObject> logs = UpgradeLogUtil.getUpgradeLogs(updateIds);
        if (!logs.isEmpty()) {
            for (DynamicObject history : histories) {
                String updateId = history.getString("id");
                if (!logs.containsKey(updateId)) {
                    continue;
                }
                JSONObject log = logs.get(updateId);
                history.set("createtime", log.getDate("createtime"));
                history.set("envname", log.getString("envname"));
                history.set("srcversion", log.getString("srcversion"));
                history.set("desversion", log.getString("desversion"));
                history.set("costtime", log.getString("costtime"));
                // Trimmed so the code has the same form as rows formatted in getUpgradeHistories.
                String result = log.getString("result").trim();
                history.set("result", result);
                history.set("products", log.getString("products"));
                history.set("datacenters", log.getString("datacenters"));
                history.set("tenants", log.getString("tenants"));
            }
        }
    }

    /**
     * Counts the mc_upgrade_status rows that match the filters, without the enrichment applied to
     * each page of histories.
     */
    public static int getUpgradeHistoryCount(QFilter[] filter) {
        return ORM.create().count(ALGO_KEY, "mc_upgrade_status", filter);
    }
}
