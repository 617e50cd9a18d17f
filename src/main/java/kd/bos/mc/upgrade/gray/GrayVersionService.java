/*
 * Reads and writes gray-upgrade records of entity mc_grayversion. Each record is keyed by
 * environment and product number and carries a state, target data-center ids, an app group and app
 * ids. saveGrayVersion upserts the current record and then writes a history entry, while the
 * static helpers query, count, check or delete records by envid plus state, product, app group or
 * app ids. The envId held by an instance is read only by loadRealGrayingData and its two loaders,
 * which merge active records with terminated ones whose app group still has user-level gray
 * settings. grayVersionSaveAdapter copies one record's product version into per-account version
 * history and current-version entities.
 */
package kd.bos.mc.upgrade.gray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.entity.GrayVersionEntity;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class GrayVersionService {

    /**
     * Environment id fixed at construction; only the three instance loaders read it, and every
     * static method takes its own envId instead.
     */
    private long envId;

    public GrayVersionService(long envId) {
        this.envId = envId;
    }

    /**
     * 保存灰度记录和历史灰度记录
     */
    public static void saveGrayVersion(long envId, long updateId, String displayDCNames, boolean allAppGray, String dcids, ProductInfo productInfo) {
        // The current record is upserted first, then the same arguments are passed to
        // GrayVersionRecordService to write a history entry.
        updateGrayVersion(envId, updateId, displayDCNames, allAppGray, dcids, productInfo);
        GrayVersionRecordService.save(envId, updateId, displayDCNames, allAppGray, dcids, productInfo);
    }

    public static Object[] save(DynamicObject object) {
        // Wraps the single object in an array and returns whatever SaveServiceHelper returns for
        // that batch.
        return SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * Upsert keyed by envId and product number: it reuses the loaded record when one exists, else
     * builds a new one, then overwrites every gray field and saves.
     */
    private static void updateGrayVersion(long envId, long updateId, String displayDCNames, boolean allAppGray, String dcids, ProductInfo productInfo) {
        String prodNum = productInfo.getNumber();
        DynamicObject version = loadSingle(envId, prodNum);
        // createtime is set only on a new record, so re-saving an existing product keeps its first
        // creation time while modifytime moves forward.
        if (Objects.isNull(version)) {
            version = BusinessDataServiceHelper.newDynamicObject("mc_grayversion");
            version.set("envid", envId);
            version.set("prodnum", prodNum);
            version.set("createtime", new Date());
        }
        version.set("allappgray", allAppGray);
        version.set("tenantnumbs", displayDCNames);
        version.set("dcids", dcids);
        version.set("modifytime", new Date());
        version.set("prodname", productInfo.getName());
        version.set("prodnum", prodNum);
        version.set("prodver", productInfo.getVersion());
        version.set("displayname", productInfo.getDisplayName());
        version.set("appgroup", productInfo.getAppGroup());
        version.set("appids", productInfo.getAppIds());
        // Every save sets the state to GRAYING, so saving a product whose record was terminated or
        // releasing puts it back into graying.
        version.set("state", GrayAppUtils.GrayState.GRAYING);
        version.set("updateid", updateId);
        SaveServiceHelper.save(new DynamicObject[]{version});
    }

    /**
     * 更新灰度记录状态
     */
    public static boolean updateGrayState(long envId, String prodNum, GrayAppUtils.GrayState grayState) {
        DynamicObject version = loadSingle(envId, prodNum);
        // Nothing is written when the env/product pair has no record; the false result tells the
        // caller no state changed.
        if (Objects.isNull(version)) {
            return false;
        }
        version.set("state", grayState);
        SaveServiceHelper.save(new DynamicObject[]{version});
        return true;
    }

    public static DynamicObject loadSingle(long envId, String prodNum) {
        // Both conditions are joined with and() into one QFilter, so only a record matching this
        // environment and this product number qualifies.
        QFilter[] qFilters = {
                new QFilter("envid", "=", envId).and(new QFilter("prodnum", "=", prodNum))
        };
        return loadSingle(qFilters);
    }

    public static DynamicObject loadSingle(QFilter[] qFilters) {
        // Loads every field named by GrayVersionEntity, so callers can read any stored column from
        // the returned object.
        return BusinessDataServiceHelper.loadSingle("mc_grayversion", EntityUtils.getAllFieldStr(GrayVersionEntity.class), qFilters);
    }

    public static DynamicObject[] loadGrayVersion(long envId, GrayAppUtils.GrayState grayState) {
        // Newest modification first.
        String oderByExpr = "modifytime desc";
        QFilter[] qFilters = {
                new QFilter("envid", "=", envId).and(new QFilter("state", "=", grayState))
        };
        return BusinessDataServiceHelper.load("mc_grayversion", EntityUtils.getAllFieldStr(GrayVersionEntity.class), qFilters, oderByExpr);
    }

    public static DynamicObject[] load(long envId, List<String> prodNums) {
        return BusinessDataServiceHelper.load("mc_grayversion",
                EntityUtils.getAllFieldStr(GrayVersionEntity.class),
                new QFilter[]{new QFilter("envid", "=", envId), new QFilter("prodnum", "in", prodNums)}
        );
    }

    public static DynamicObject[] loadGrayCapableData(long envId) {
        // Returns every record of the environment that is not TERMINATED, with the most recently
        // modified first.
        String oderByExpr = "modifytime desc ";
        QFilter[] qFilters = {
                new QFilter("envid", "=", envId).and(new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED))
        };
        return BusinessDataServiceHelper.load("mc_grayversion", EntityUtils.getAllFieldStr(GrayVersionEntity.class), qFilters, oderByExpr);
    }

    /**
     * 获取真实有效的灰应用数据
     * 用于发送灰应用信息给应用中心
     * 如果当前存在全量灰应用 则不需要获取历史灰应用
     * 如果当前没有历史灰应用 则不需要取 只从正式数据库中取出配置了用户灰应用的历史灰应用数据
     */
    public DynamicObject[] loadRealGrayingData() {
        // User gray app groups are read before the branch below, so the list is fetched even when
        // the method returns early.
        GrayUserService grayUserService = new GrayUserService(this.envId);
        DynamicObject[] data = loadGrayingData();
        List<String> allUserGrayAppGroup = grayUserService.listAllUserGrayAppGroup();
        // The active records are returned unchanged (which may be null or empty) when there are
        // none, when an all-app gray record is active, or when no app group has user gray
        // settings; only otherwise are terminated records considered.
        if (data == null || data.length == 0 || existsAllAppGrayAppGroup(this.envId) || allUserGrayAppGroup.isEmpty()) {
            // 当前没有历史灰应用 或者当前存在全量灰应用 直接返回当前的灰应用数据
            return data;
        }
        /* 尝试从历史灰应用记录中 获取配置了用户灰升级但已终止的灰应用数据 */
        DynamicObject[] terminatedData = loadTerminatedData();
        if (terminatedData == null || terminatedData.length == 0) {
            // 没有已终止的灰应用数据则不需要继续
            return data;
        }
        // Keeps only terminated records whose app group is still in the user gray list. Example:
        // active records A and B, user groups [g1], terminated records in g1 and g2; the result is
        // A, B and the g1 record.
        List<DynamicObject> allUserGrayData = Arrays.stream(terminatedData)
                .filter(o -> allUserGrayAppGroup.contains(o.getString("appgroup")))
                .collect(Collectors.toList());
        // Arrays.asList is fixed-size, so the active records are copied into an ArrayList before
        // addAll; adding to the list view directly would throw UnsupportedOperationException.
        List<DynamicObject> res = new ArrayList<>(Arrays.asList(data));
        res.addAll(allUserGrayData);
        return res.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadTerminatedData() {
        // Terminated records of the instance's environment, in no requested order.
        return BusinessDataServiceHelper.load("mc_grayversion",
                EntityUtils.getAllFieldStr(GrayVersionEntity.class),
                new QFilter[]{new QFilter("envid", "=", envId), new QFilter("state", "=", GrayAppUtils.GrayState.TERMINATED)}
        );
    }

    public DynamicObject[] loadGrayingData() {
        // Active means any state other than TERMINATED, so releasing records are included too.
        return BusinessDataServiceHelper.load("mc_grayversion",
                EntityUtils.getAllFieldStr(GrayVersionEntity.class),
                new QFilter[]{new QFilter("envid", "=", envId), new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED)}
        );
    }

    /**
     * 根据账号Id查询灰升级记录
     */
    public static DynamicObject[] loadGrayCapableData(long envId, String accountId) {
        String oderByExpr = "modifytime desc ";
        List<QFilter> qFilters = new LinkedList<>();
        qFilters.add(new QFilter("envid", "=", envId));
        qFilters.add(new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED));
        // The like filter only narrows the database query; a substring match can hit a longer id,
        // so results are checked exactly below.
        if (StringUtils.isNotEmpty(accountId)) {
            // 如果账号ID非空 才要 且 这个查询条件
            qFilters.add(new QFilter("dcids", "like", String.format("%%%s%%", accountId)));
        }
        DynamicObject[] data = BusinessDataServiceHelper.load("mc_grayversion", EntityUtils.getAllFieldStr(GrayVersionEntity.class), qFilters.toArray(new QFilter[0]), oderByExpr);
        // Exact re-check after the coarse like filter. Example: accountId 12 with dcids "112,5"
        // passes %12%, but the split gives 112 and 5, neither equal to 12, so the record is
        // dropped.
        if (StringUtils.isNotEmpty(accountId)) {
            return Arrays.stream(data)
                    .filter(o -> containsDcId(o.getString("dcids"), accountId))
                    .toArray(DynamicObject[]::new);
        }
        return data;
    }

    private static boolean containsDcId(String dcids, String accountId) {
        if (dcids == null) {
            return false;
        }
        // Each comma-separated part is trimmed before comparing, so dcids "5, 12" still matches
        // accountId 12; a null dcids never matches.
        return Arrays.stream(dcids.split(",")).anyMatch(s -> s.trim().equals(accountId));
    }

    private static int delete(QFilter[] qFilters) {
        return DeleteServiceHelper.delete("mc_grayversion", qFilters);
    }

    public static int deleteGrayRecord(long envId, String prodNum) {
        // Deletes the env/product records whatever their state and returns the count reported by
        // DeleteServiceHelper.
        QFilter[] qFilters = {new QFilter("envid", "=", envId), new QFilter("prodnum", "=", prodNum)};
        return delete(qFilters);
    }

    /**
     * 获取当前正在灰升级中的AppIds
     */
    public static Set<String> queryGrayingAppIds(long envId) {
        // Only the appids column of GRAYING records is read; releasing records are not counted as
        // graying here.
        DynamicObjectCollection query = QueryServiceHelper.query("mc_grayversion", "appids",
                new QFilter[]{new QFilter("envid", "=", envId), new QFilter("state", "=", GrayAppUtils.GrayState.GRAYING)});
        if (query.isEmpty()) {
            // An empty, modifiable set is returned when no graying record exists.
            return new HashSet<>(0);
        }
        Set<String> res = new HashSet<>();
        for (DynamicObject object : query) {
            String appIds = object.getString("appids");
            if (StringUtils.isNotEmpty(appIds)) {
                // App ids are split on commas without trimming; ids repeated across records
                // collapse into one set entry.
                res.addAll(Arrays.asList(appIds.split(",")));
            }
        }
        return res;
    }

    public static boolean isGrayingProd(long envId, String prodNum) {
        // True when the product has a record in GRAYING state in this environment.
        return QueryServiceHelper.exists("mc_grayversion", new QFilter[]{new QFilter("envid", "=", envId),
                new QFilter("prodnum", "=", prodNum),
                new QFilter("state", "=", GrayAppUtils.GrayState.GRAYING)});
    }

    public static boolean isGrayingAppGroup(long envId, String appGroup) {

        return QueryServiceHelper.exists("mc_grayversion", new QFilter[]{new QFilter("envid", "=", envId),
                new QFilter("appgroup", "=", appGroup),
                new QFilter("state", "=", GrayAppUtils.GrayState.GRAYING)});
    }

    public static boolean isReleasingProd(long envId, String prodNum) {
        // Same check as isGrayingProd but for the RELEASING state.
        return QueryServiceHelper.exists("mc_grayversion", new QFilter[]{new QFilter("envid", "=", envId),
                new QFilter("prodnum", "=", prodNum),
                new QFilter("state", "=", GrayAppUtils.GrayState.RELEASING)});
    }

    /**
     * 是否还存在不是灰升级终止状态的数据
     */
    public static boolean existsGrayingProd(long envId) {
        // True while any record of the environment is in a state other than TERMINATED.
        return QueryServiceHelper.exists("mc_grayversion", new QFilter[]{new QFilter("envid", "=", envId),
                new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED)});
    }

    public static boolean existsAllAppGrayAppGroup(long envId, String appGroup) {
        return QueryServiceHelper.exists("mc_grayversion", new QFilter[]{new QFilter("envid", "=", envId),
                new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED),
                new QFilter("allappgray", "=", true),
                new QFilter("appgroup", "=", appGroup)});
    }

    /**
     * True when any non-terminated record of the environment is flagged allappgray, whatever its
     * app group.
     */
    public static boolean existsAllAppGrayAppGroup(long envId) {
        return QueryServiceHelper.exists("mc_grayversion", new QFilter[]{new QFilter("envid", "=", envId),
                new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED),
                new QFilter("allappgray", "=", true)});
    }

    /**
     * 根据灰升级AppId统计记录数
     * 同于判断灰升级中的应用是否还存在于灰升级列表
     */
    public static int countGrayingApp(long envId, String appIds) {
        // appids is compared as one whole string, not per id. Example: a stored "a,b" is counted
        // for the argument "a,b" but not for "b,a" or "a".
        return ORM.create().count("countGrayingApp", "mc_grayversion", new QFilter[]{new QFilter("envid", "=", envId),
                new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED),
                new QFilter("appids", "=", appIds)});
    }

    /**
     * 根据灰升级AppId统计已终止状态的记录数
     */
    public static int countTerminatedApp(long envId, String appIds) {
        return ORM.create().count("countTerminatedApp", "mc_grayversion", new QFilter[]{new QFilter("envid", "=", envId),
                new QFilter("state", "=", GrayAppUtils.GrayState.TERMINATED),
                new QFilter("appids", "=", appIds)});
    }

    /**
     * 根据应用分组统计灰升级应用数
     */
    public static int countGrayingAppGroup(long envId, String appGroup) {
        return ORM.create().count("countGrayingAppGroup", "mc_grayversion", new QFilter[]{new QFilter("envid", "=", envId),
                new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED),
                new QFilter("appgroup", "=", appGroup)});
    }

    public static String getAllAppGrayAppGroup(long envId) {
        // Returns the app group of the active all-app gray record that queryOne finds, or an empty
        // string when there is none.
        DynamicObject object = QueryServiceHelper.queryOne("mc_grayversion", "appgroup", new QFilter[]{new QFilter("envid", "=", envId),
                new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED), new QFilter("allappgray", "=", true)});
        if (object != null) {
            return object.getString("appgroup");
        }
        return StringUtils.getEmpty();
    }

    public static DynamicObjectCollection listSameAppGroupGrayingObjects(long envId, String appGroup) {
        return QueryServiceHelper.query("mc_grayversion", EntityUtils.getAllFieldStr(GrayVersionEntity.class), new QFilter[]{new QFilter("envid", "=", envId),
                new QFilter("appgroup", "=", appGroup), new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED)});
    }

    public static DynamicObject getAppGroupGrayingObject(long envId, String appGroup) {
        return QueryServiceHelper.queryOne("mc_grayversion", EntityUtils.getAllFieldStr(GrayVersionEntity.class), new QFilter[]{new QFilter("envid", "=", envId),
                new QFilter("appgroup", "=", appGroup), new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED)});
    }

    public static DynamicObjectCollection queryGrayingAppGroup(long envId) {
        // Only the appgroup column of active records is read; a group with several active records
        // appears once per record.
        return QueryServiceHelper.query("mc_grayversion", "appgroup",
                new QFilter[]{new QFilter("envid", "=", envId), new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED)});
    }

    /**
     * 保存商业云内部灰升级版本历史 和 账号的升级版本
     */
    public static void grayVersionSaveAdapter(List<Long> datacenterIds, DynamicObject grayObj) {
        // The product fields are copied out of the gray record once, so the history and
        // current-version writes below use the same values.
        VersionInfo versionInfo = new VersionInfo(grayObj);
        saveVersionBatch(datacenterIds, versionInfo);
    }

    /**
     * 保存账号的升级历史和升级版本信息
     */
    private static void saveVersionBatch(List<Long> datacenterIds, VersionInfo versionInfo) {
        // History records are saved before the current-version records are created or updated.
        saveHistoryVersionBatch(datacenterIds, versionInfo);
        updateCurrentVersionBatch(datacenterIds, versionInfo);
    }

    /**
     * 批量更新或保存当前账号升级信息
     */
    private static void updateCurrentVersionBatch(List<Long> datacenterIds, VersionInfo versionInfo) {
        List<DynamicObject> saveObj = new ArrayList<>();
        // Loads the existing current-version records for these data centers and this product;
        // filterNewDatacenterIds picks the data-center ids to create records for.
        DynamicObject[] currVer = VersionRecordService.listLoadCurrentVersion(datacenterIds, versionInfo.getProdNum());
        List<Long> newIds = VersionRecordService.filterNewDatacenterIds(datacenterIds, currVer);
        if (!newIds.isEmpty()) {
            saveObj.addAll(genVersionSaveObj(newIds, versionInfo));
        }
        saveObj.addAll(updateVersionObj(currVer, versionInfo));
        // Updated records go out in one save call; each newly created record is saved inside
        // genVersionSaveObj as it is built.
        SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
    }

    /**
     * 批量保存账号升级历史记录
     */
    private static void saveHistoryVersionBatch(List<Long> datacenterIds, VersionInfo versionInfo) {
        List<DynamicObject> saveObj = new ArrayList<>(datacenterIds.size());
        // One history record is written per listed data-center id, each stamped with its own
        // current time; a repeated id yields repeated records.
        for (Long datacenterId : datacenterIds) {
            DynamicObject versionRecord = BusinessDataServiceHelper.newDynamicObject("mc_version_record_entity");
            versionRecord.set("executetime", new Date());
            versionRecord.set("productname", versionInfo.getProdName());
            versionRecord.set("productnum", versionInfo.getProdNum());
            versionRecord.set("version", versionInfo.getProdVer());
            versionRecord.set("displayname", versionInfo.getDisplayName());
            versionRecord.set("accountid", datacenterId);
            saveObj.add(versionRecord);
        }
        SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
    }

    /**
     * 生成更新待保存的当前账号升级状态的方法
     */
    private static List<DynamicObject> updateVersionObj(DynamicObject[] currVer, VersionInfo versionInfo) {
        // Changes the loaded objects in place, and the returned list is a fixed-size view backed
        // by that same array.
        for (DynamicObject version : currVer) {
            version.set("executetime", new Date());
            version.set("version", versionInfo.getProdVer());
            // 版本显示名称
            version.set("displayname", versionInfo.getProdVer());
        }
        return Arrays.asList(currVer);
    }

    /**
     * 生成保存待保存的当前账号升级状态的方法
     */
    private static List<DynamicObject> genVersionSaveObj(List<Long> datacenterIds, VersionInfo versionInfo) {
        List<DynamicObject> res = new ArrayList<>();
        for (Long datacenterId : datacenterIds) {
            // Each new current-version record is saved with its own save call as soon as its
            // fields are set.
            DynamicObject version = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_versions");
            version.set("datacenterid", datacenterId);
            version.set("productnumber", versionInfo.getProdNum());
            version.set("productname", versionInfo.getProdName());
            // 显示名称 后期需要和实际产品版本号区分开
            version.set("displayname", versionInfo.getProdVer());
            version.set("executetime", new Date());
            version.set("version", versionInfo.getProdVer());
            SaveServiceHelper.save(new DynamicObject[]{version});
        }
        return res;
    }

    /**
     * Holds the product fields copied out of one mc_grayversion record by its constructor; the
     * fields are never changed afterwards.
     */
    static class VersionInfo {
        private String prodNum;
        private String prodName;
        private String prodVer;
        private String displayName;
        private Date modifyTime;

        private VersionInfo(DynamicObject grayObj) {
            this.prodName = grayObj.getString("prodname");
            this.prodNum = grayObj.getString("prodnum");
            this.prodVer = grayObj.getString("prodver");
            this.displayName = grayObj.getString("displayname");
            this.modifyTime = grayObj.getDate("modifytime");
        }

        public String getProdNum() {
            return prodNum;
        }

        public String getProdName() {
            return prodName;
        }

        public String getProdVer() {
            return prodVer;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Date getModifyTime() {
            return modifyTime;
        }
    }
}
