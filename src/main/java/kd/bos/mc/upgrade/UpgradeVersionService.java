/*
 * Reads and records product version information for data centers and application-center
 * environments. Queries merge version-record history with the live versions that DBVersionFetcher
 * reads from enabled data centers, group rows by a product-type key such as "v", "r" or "ptc", and
 * mark the highest version per product as current. Saves write a history row first and then update
 * the single current-version row under a distributed lock. When the product carries a PtcList,
 * each contained ptc item also gets its own history and current rows, with format "4.2" and type
 * "ptc".
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.core.MCResources;
import kd.bos.mc.core.env.version.VersionDetail;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.version.DBVersionFetcher;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.mc.version.pojo.IndustryVersion;
import kd.bos.mc.xml.seppkg.ptc.Ptc;
import kd.bos.mc.xml.seppkg.ptc.PtcList;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

/**
 * Stateless helper; every member is static, and the only shared state is the two constants below.
 */
public class UpgradeVersionService {

    
    /**
     * Columns of the mc_datacenter_versions entity returned by the paged getCurrentVersions query;
     * each name must exist on that entity.
     */
    private static final String SELECT_PROPERTIES = "productnumber,version,displayname,executetime,region,isv,operator,type";

    private static final Logger log = LoggerBuilder.getLogger(UpgradeVersionService.class);

   

    /**
     * 查询当前版本
     */
    public static DynamicObjectCollection getCurrentVersions(QFilter[] filters, String orderBy, int start, int limit) {
        // The DataSet is converted into a plain collection before try-with-resources closes it, so
        // the returned collection does not depend on the open result set.
        ORM orm = ORM.create();
        try(DataSet data = orm.queryDataSet("getCurrentVersions", "mc_datacenter_versions",
                SELECT_PROPERTIES, filters, orderBy, start, limit)) {
            return orm.toPlainDynamicObjectCollection(data);
        }
    }

    /**
     * Counts the mc_datacenter_versions rows matching the same filters the paged query uses, so
     * callers can compute the page total.
     */
    public static int getDcCurrentVersionsCount(QFilter[] filter) {
        return ORM.create().count("getDcCurrentVersionsCount", "mc_datacenter_versions", filter);
    }

    /**
     * 查询当前环境的版本，来自历史记录
     */
    public static Map<String, List<VersionDetail>> getCurrentVersions(long envId, List<Long> tenantIds) {
        // Builds a UNION ALL over the data-center version records of the given tenants and the
        // environment's app-store history, ordered by product number and then newest execution
        // first, so the first row per product is its latest record.
        StringBuilder sql = new StringBuilder();
        sql.append("select fproductnumber, fproductname, fdisplayname, fisv, fversion, fexecutetime, fregion, fformatver, ftype").append("\n");
        sql.append("from ( ").append("\n");
        sql.append("select t1.fproductnum as fproductnumber, t1.fproductname, t1.fdisplayname, t1.fisv, t1.fversion, t1.fexecutetime, t1.fregion, t1.fformatver, t1.ftype").append("\n");
        sql.append("from t_mc_version_record t1 ").append("\n");
        sql.append("inner join t_mc_datacenter t2 on t2.fid = t1.faccountid ").append("\n");
        // One placeholder is written per tenant id, and the closing parenthesis is appended only
        // after the last one, so tenantIds is expected to be non-empty. For tenants [7, 9] this
        // yields "in (?,?) " with params [7, 9, envId].
        sql.append("where t2.ftenantid in (");
        int index = 1;
        int size = tenantIds.size();

        List<Object> params = new ArrayList<>(size + 1);
        for (Long tenantId : tenantIds) {
            sql.append("?");
            if (index != size) {
                sql.append(",");
            } else {
                sql.append(") ").append("\n");
            }
            params.add(tenantId);
            index++;
        }
        sql.append("union all ").append("\n");
        sql.append("select fproductnumber, fproductname, fdisplayname, fisv, fversion, fexecutetime, fregion, fformatver, ftype").append("\n");
        sql.append("from t_mc_appversions_history ").append("\n");
        sql.append("where fenvid = ? ").append("\n");
        sql.append(") t3 order by fproductnumber asc, fexecutetime desc");
        
        // envId is added last because its placeholder sits in the second branch of the union,
        // after all the tenant placeholders.
        params.add(envId);
        try (DataSet data = DB.queryDataSet("getCurrentVersions", DBRoute.base, sql.toString(), params.toArray())) {
            Map<String, List<VersionDetail>> versionDetails = VersionRecordService.initVersionDetails();
            if (data != null && !data.isEmpty()) {
                for (Row datum : data) {
                    String productNumber = datum.getString("fproductnumber");
                    String isv = datum.getString("fisv");
                    String formatVer = datum.getString("fformatver");
                    String type = datum.getString("ftype");
                    String ver = datum.getString("fversion");
                    // Each row is filed under a type key. An explicit ftype wins; otherwise the
                    // key is derived from the format version, as in getProductType.
                    String productType = getProductType(isv, productNumber, formatVer, type, ver);
                    List<VersionDetail> details = versionDetails.computeIfAbsent(productType, x -> new ArrayList<>());
                    VersionRecordService.createVersionDetail(datum, details);
                }
            }

            // The order matters here. Cosmic versions read live from the data centers must be
            // merged in before setCurrentVersions picks the highest version per product, or those
            // products could never be marked current.
            replenishCurrentVersions(versionDetails, tenantIds);
            setCurrentVersions(versionDetails);

            return versionDetails;
        }
    }

    /**
     * 查询租户下启用数据中心的苍穹产品当前版本，按正式版本(v)和r版本分组
     */
    public static Map<String, List<VersionDetail>> getCurrentCosmicVersions(List<Long> tenantIds) {
        // 1.获取该租户下所有启用的数据中心
        Set<Long> dcIds = DataCenterService.getEnableDCIdsByTenantIds(tenantIds);

        // 2.读取数据中心的产品版本信息
        Map<Long, List<IndustryVersion>> cosmicVersions = DBVersionFetcher.fetchVersions(dcIds);
        // With no enabled data centers or no fetched versions, this returns an empty map, so
        // callers see no "v" or "r" group at all.
        if (cosmicVersions.isEmpty()) {
            return new HashMap<>(0);
        }

        Map<String, JSONObject> products = createCosmicProduct(cosmicVersions);

        // 4.转换为VersionDetail
        Map<String, List<VersionDetail>> data = new HashMap<>(2);
        // Each entry already holds the highest qualifying version of one product across all data
        // centers, as built by createCosmicProduct.
        for (Map.Entry<String, JSONObject> entry : products.entrySet()) {
            String productNumber = entry.getKey();
            JSONObject details = entry.getValue();
            String version = details.getString("ver");
            String[] split = version.split("\\.");
            int length = split.length;
            if (length < 1) {
                continue;
            }
            String ver;
            BigInteger thirdVer = BigInteger.valueOf(0);
            if (length >= 3) {
                ver = split[0] + "." + split[1] + "." + split[2];
                thirdVer = BigInteger.valueOf(Long.parseLong(split[2]));
            } else if (length == 2) {
                ver = split[0] + "." + split[1] + ".0";
            } else {
                ver = split[0] + ".0.0";
            }

            String productName = details.getString("name");
            String productType = "v";
            // A third segment greater than 1 files the product under "r", and anything else files
            // it under "v". So "6.0.5" is "r", while "6.0.1" and "6.1.0" are "v". This matches
            // getProductTypeByVer.
            if (thirdVer.compareTo(BigInteger.valueOf(1)) > 0) {
                productType = "r";
            }

            long updateTime = details.getLongValue("time");

            VersionDetail detail = new VersionDetail();
            detail.setProductNumber(productNumber);
            detail.setProductName(productName);
            // Live cosmic versions get fixed values for isv and format, so getProductType maps
            // them as "3.0" entries are mapped.
            detail.setIsv("kingdee");

            detail.setVersion(ver);
            detail.setFormat("3.0");

            detail.setLastUpdateTime(updateTime);
            detail.setRegion(getRegion(productNumber));
            detail.setDisplayName(getDisplayName(productNumber, ver));

            List<VersionDetail> datum = data.computeIfAbsent(productType, x -> new ArrayList<>());
            datum.add(detail);
        }

        return data;
    }

    /**
     * 读取指定产品的最近版本
     */
    public static String getRecentVersion(long dcId, String prodNum) {
        // Sorts by the version column descending and keeps one row, so the result is the top value
        // of that column for the data center and product. It returns an empty string when no row
        // exists.
        DynamicObjectCollection collection = QueryServiceHelper.query("mc_datacenter_versions", "version",
                new QFilter[] { new QFilter("datacenterid", "=", dcId),
                        new QFilter("productnumber", "=", prodNum) },
                "version desc", 1);
        if (collection == null || collection.isEmpty()) {
            return "";
        }
        return ((DynamicObject)collection.get(0)).getString("version");
    }

    /**
     * Maps one history row to its group key. A non-blank stored type is returned unchanged.
     * Otherwise formatVer selects the key: "4.2" gives ptc, "4.3" ptcm, "4.1" cp, "3.2" lang,
     * "3.1" eme, and "3.0" or "2.0" give v or r by version number.
     */
    private static String getProductType(String isv, String productNumber, String formatVer, String type, String ver) {
        if (StringUtils.isNotBlank(type)) {
            return type;
        }

        String productType;
        // formatVer is the switch subject, so a null value here throws NullPointerException when
        // no type was stored.
        switch (formatVer) {
            case "4.2":
                productType = "ptc";
                break;
            case "4.3":
                productType = "ptcm";
                break;
            case "4.1":
                productType = "cp";
                break;
            case "3.2":
                productType = "lang";
                break;
            case "3.0":
            case "2.0":
                productType = getProductTypeByVer(ver);
                break;
            case "3.1":
                productType = "eme";
                break;
            default:
                // Unlisted formats fall back to "third" only when all four checks hold: the isv is
                // not "kingdee", the product is neither cosmic_biz nor cosmic_bos, and
                // PatchXmlUtil does not treat the format as a sep format. Any other case gives
                // "other".
                boolean isNotDefIsv = !StringUtils.equals(isv, "kingdee");
                boolean isNotCosmicBiz = !StringUtils.equals(productNumber, "cosmic_biz");
                boolean isNotCosmicBos = !StringUtils.equals(productNumber, "cosmic_bos");
                boolean isNotSepFormatVer = !PatchXmlUtil.isSepFormatVersion(formatVer);
                productType = isNotDefIsv && isNotCosmicBiz && isNotCosmicBos && isNotSepFormatVer
                    ? "third"
                    : "other";
            break;
        }

        return productType;
    }

    /**
     * Versions with fewer than three segments are "v". Otherwise the third segment decides:
     * "5.0.3" gives "r", while "5.0.1" and "5.0.0" give "v". BigInteger accepts arbitrarily long
     * digit strings but throws on non-digits.
     */
    private static String getProductTypeByVer(String ver) {
        String[] split = ver.split("\\.");
        if (split.length < 3) {
            return "v";
        }
        BigInteger value = new BigInteger(split[2]);
        if (value.compareTo(BigInteger.ONE) > 0) {
            return "r";
        }
        return "v";
    }

    /**
     * 保存版本
     */
    public static void saveVersion(long datacenterId, ProductInfo productInfo) {
        // History is written before the current row, so a failure while updating the current
        // version still leaves the upgrade recorded in history.
        saveHistoryVersion(datacenterId, productInfo);
        updateCurrentVersion(datacenterId, productInfo);
    }

    /**
     * Application-center counterpart of saveVersion. It writes to mc_appversions_history and
     * mc_appstore_versions, keyed by environment instead of data center.
     */
    public static void saveAppstoreVersion(long envId, ProductInfo product, List<Jar> jarZips) {
        saveAppstoreHistoryVersion(envId, product, jarZips);
        updateAppstoreCurrentVersion(envId, product);
    }

    /**
     * 保存第一次升级版本信息
     */
    public static void saveFirstVersion(List<Object[]> params) {
        // Each Object[] must hold nine values: the seven inserted columns, then the tenant id and
        // the product number again for the NOT EXISTS check. A tenant and product pair that
        // already exists is therefore skipped. Any exception is only logged, so callers never see
        // a failure.
        try {
            String sql = "INSERT INTO T_MC_UPGRADEFIRSTRECORD(FID,FTENANTID,FPRODUCTNUMBER,FPRODUCTNAME,FVERSION,FUPDATETIME,FDISPLAYNAME) SELECT ?,?,?,?,?,?,? WHERE NOT EXISTS (SELECT FID FROM T_MC_UPGRADEFIRSTRECORD WHERE FTENANTID = ? AND FPRODUCTNUMBER = ?)";
            DB.executeBatch(DBRoute.base, sql, params);
        } catch (Exception ex) {
            log.error("租户第一次升级版本信息保存失败，原因：" + ex.getMessage());
        }
    }

    /**
     * 保存历史记录
     */
    private static void saveHistoryVersion(long datacenterId, ProductInfo productInfo) {
        // Every call inserts a new record; history rows are never updated. accountid links the
        // record to the data center, which is the join used by getCurrentVersions.
        DynamicObject versionRecord = BusinessDataServiceHelper.newDynamicObject("mc_version_record_entity");
        versionRecord.set("executetime", new Date());
        versionRecord.set("isv", productInfo.getIsv());
        versionRecord.set("productname", productInfo.getName());
        versionRecord.set("productnum", productInfo.getNumber());
        versionRecord.set("version", productInfo.getVersion());
        versionRecord.set("displayname", productInfo.getDisplayName());
        versionRecord.set("starrydisplayname", productInfo.getStarryDisplayName());
        versionRecord.set("releasetime", productInfo.getReleaseTime());
        versionRecord.set("stddisplayname", productInfo.getStdDisplayName());
        versionRecord.set("formatver", productInfo.getFormatVer());
        versionRecord.set("type", productInfo.getFormatType());
        versionRecord.set("region", productInfo.getRegionType());
        versionRecord.set("accountid", datacenterId);
        SaveServiceHelper.save(new DynamicObject[] { versionRecord });

        // Products that bundle ptc items get one extra history row per item after the main record
        // is saved.
        savePtcmContainsPtcHistoryVersion(datacenterId, productInfo);
    }

    private static void savePtcmContainsPtcHistoryVersion(long datacenterId, ProductInfo productInfo) {
        PtcList ptcList = productInfo.getPtcList();
        // Returns without saving when there is no list, a null item set, or an empty one.
        if (ptcList == null || ptcList.getItems() == null || ptcList.getItems().isEmpty()) {
            return;
        }
        TreeSet<Ptc> items = ptcList.getItems();
        List<DynamicObject> versionRecords = new ArrayList<>(items.size());
        // Each item gets a record with format "4.2" and type "ptc", so getProductType files it
        // under "ptc" through the stored type. The isv is copied from the enclosing product.
        for (Ptc item : items) {
            DynamicObject versionRecord = BusinessDataServiceHelper.newDynamicObject("mc_version_record_entity");
            versionRecord.set("executetime", new Date());
            versionRecord.set("isv", productInfo.getIsv());
            versionRecord.set("productname", item.getNameCN());
            versionRecord.set("productnum", item.getName());
            versionRecord.set("version", item.getVersion());
            versionRecord.set("displayname", item.getDisplayName());
            versionRecord.set("formatver", "4.2");
            versionRecord.set("type", "ptc");
            versionRecord.set("accountid", datacenterId);

            versionRecords.add(versionRecord);
        }
        SaveServiceHelper.save(versionRecords.toArray(new DynamicObject[0]));
    }

    /**
     * 保存应用中心历史记录
     */
    private static void saveAppstoreHistoryVersion(long envId, ProductInfo product, List<Jar> jarZips) {
        // Mirrors saveHistoryVersion, but it is keyed by envid, uses the server time from
        // TimeServiceHelper, and carries a jar-zip entry collection.
        DynamicObject versionHistory = BusinessDataServiceHelper.newDynamicObject("mc_appversions_history");
        versionHistory.set("executetime", TimeServiceHelper.now());
        versionHistory.set("isv", product.getIsv());
        versionHistory.set("productname", product.getName());

        String productNumber = product.getNumber();
        versionHistory.set("productnumber", productNumber);
        String version = product.getVersion();
        versionHistory.set("version", version);

        versionHistory.set("displayname", product.getDisplayName());
        versionHistory.set("starrydisplayname", product.getStarryDisplayName());
        versionHistory.set("stddisplayname", product.getStdDisplayName());
        versionHistory.set("releasetime", product.getReleaseTime());
        versionHistory.set("formatver", product.getFormatVer());
        versionHistory.set("type", product.getFormatType());
        versionHistory.set("region", product.getRegionType());

        versionHistory.set("envid", envId);

        // 保存jar包
        DynamicObjectCollection entities = versionHistory.getDynamicObjectCollection("jarzips");
        int seq = 1;
        // Only jars whose product number equals this product's number are attached. seq counts
        // from 1 over the kept jars only, so skipped jars leave no gaps.
        for (Jar jarZip : jarZips) {
            String prodNum = jarZip.getProdNum();
            if (!StringUtils.equals(prodNum, productNumber)) {
                continue;
            }

            DynamicObject entity = entities.addNew();
            entity.set("seq", seq++);
            entity.set("jarzip", jarZip.getName());
        }

        SaveServiceHelper.save(new DynamicObject[] { versionHistory });

        // Bundled ptc items are recorded after the main history row, as in
        // savePtcmContainsPtcHistoryVersion.
        savePtcmContainsPtcAppHistoryVersion(envId, product);
    }

    private static void savePtcmContainsPtcAppHistoryVersion(long envId, ProductInfo productInfo) {
        PtcList ptcList = productInfo.getPtcList();
        if (ptcList == null || ptcList.getItems() == null || ptcList.getItems().isEmpty()) {
            return;
        }
        TreeSet<Ptc> items = ptcList.getItems();
        List<DynamicObject> versionHistories = new ArrayList<>(items.size());
        for (Ptc item : items) {
            DynamicObject versionHistory = BusinessDataServiceHelper.newDynamicObject("mc_appversions_history");
            versionHistory.set("executetime", TimeServiceHelper.now());
            versionHistory.set("isv", productInfo.getIsv());
            versionHistory.set("productname", item.getNameCN());
            versionHistory.set("productnumber", item.getName());
            versionHistory.set("version", item.getVersion());
            versionHistory.set("displayname", item.getDisplayName());
            versionHistory.set("formatver", "4.2");
            versionHistory.set("type", "ptc");
            versionHistory.set("envid", envId);
            versionHistories.add(versionHistory);
        }
        SaveServiceHelper.save(versionHistories.toArray(new DynamicObject[0]));
    }

    /**
     * 更新当前版本
     */
    private static void updateCurrentVersion(long datacenterId, ProductInfo productInfo) {
        String productNumber = productInfo.getNumber();
        // The lock key combines the data center id with the lowercased product number, so
        // concurrent saves of the same product serialise the load, modify and save sequence.
        // Without it, two upgrades could both see no row and insert duplicates. A null product
        // number throws here.
        try(DLock dLock = DLock.create(String.format("mc_updateDatacenterVersion_%s_%s", datacenterId, productNumber.toLowerCase())).fastMode()) {
            dLock.lock();
            DynamicObject version = VersionRecordService.loadCurrentVersion(datacenterId, productNumber);
            // The first save for a data center and product creates the row, and later saves
            // overwrite the same row in place.
            if (Objects.isNull(version)) {
                version = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_versions");
                version.set("datacenterid", datacenterId);
                version.set("productnumber", productNumber);
            }

            version.set("productname", productInfo.getName());
            version.set("displayname", productInfo.getDisplayName());
            version.set("starrydisplayname", productInfo.getStarryDisplayName());
            version.set("releasetime", productInfo.getReleaseTime());
            version.set("isv", productInfo.getIsv());
            version.set("executetime", new Date());
            version.set("version", productInfo.getVersion());

            String stdVersion = productInfo.getStdDisplayName();
            version.set("stddisplayname", stdVersion);
            version.set("formatver", productInfo.getFormatVer());
            version.set("region", productInfo.getRegionType());
            version.set("type", productInfo.getFormatType());

            // The operator is the request's user name. When that is blank, a localised fallback
            // label from the bos-mc-upgrade resources is used instead.
            String userName = RequestContext.get().getUserName();
            if (StringUtils.isBlank(userName)) {
                userName = ResManager.loadKDString("接口", "UpgradeVersionService_2", "bos-mc-upgrade", new Object[0]);
            }
            version.set("operator", userName);

            SaveServiceHelper.save(new DynamicObject[] { version });

            // Ptc rows are updated while this product's lock is still held, but they are not
            // locked by their own product numbers.
            updatePtcmContainsPtcCurrentVersion(datacenterId, productInfo, userName);
        }
    }

    /**
     * Upserts one current-version row per distinct ptc name, using the highest version
     * getPtcmContainsPtcData found for it. All rows are saved in a single batch.
     */
    private static void updatePtcmContainsPtcCurrentVersion(long datacenterId, ProductInfo productInfo, String username) {
        Map<String, Map<String, String>> data = getPtcmContainsPtcData(productInfo);
        if (data.isEmpty()) {
            return;
        }

        List<DynamicObject> versions = new ArrayList<>(data.size());
        for (Map.Entry<String, Map<String, String>> entry : data.entrySet()) {
            String productNumber = entry.getKey();
            DynamicObject version = VersionRecordService.loadCurrentVersion(datacenterId, productNumber);
            if (Objects.isNull(version)) {
                version = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_versions");
                version.set("datacenterid", datacenterId);
                version.set("productnumber", productNumber);
            }

            Map<String, String> map = entry.getValue();
            version.set("productname", map.get("name"));
            version.set("displayname", map.get("product_name"));
            version.set("isv", productInfo.getIsv());
            version.set("executetime", new Date());
            version.set("version", map.get("ver"));
            version.set("formatver", "4.2");
            version.set("type", "ptc");
            version.set("operator", username);

            versions.add(version);
        }

        SaveServiceHelper.save(versions.toArray(new DynamicObject[0]));
    }

    /**
     * 更新应用中心当前版本
     */
    private static void updateAppstoreCurrentVersion(long envId, ProductInfo product) {
        String productNumber = product.getNumber();
        // Same locking scheme as updateCurrentVersion, with a separate key prefix, so data-center
        // and app-store updates never block each other.
        try(DLock dLock = DLock.create(String.format("mc_updateAppstoreVersion_%s_%s", envId, productNumber.toLowerCase())).fastMode()) {
            dLock.lock();
            DynamicObject version = VersionRecordService.loadAppstoreCurrentVersion(envId, productNumber);
            if (Objects.isNull(version)) {
                version = BusinessDataServiceHelper.newDynamicObject("mc_appstore_versions");
                version.set("envid", envId);
                version.set("productnumber", productNumber);
            }

            // Unlike the data-center row, the app-store row has no operator field set.
            version.set("productname", product.getName());
            version.set("displayname", product.getDisplayName());
            version.set("starrydisplayname", product.getStarryDisplayName());
            version.set("releasetime", product.getReleaseTime());
            version.set("isv", product.getIsv());
            version.set("executetime", new Date());
            version.set("version", product.getVersion());
            version.set("stddisplayname", product.getStdDisplayName());
            version.set("formatver", product.getFormatVer());
            version.set("region", product.getRegionType());
            version.set("type", product.getFormatType());

            SaveServiceHelper.save(new DynamicObject[] { version });

            updatePtcmContainsPtcAppstoreCurrentVersion(envId, product);
        }
    }

    /**
     * App-store counterpart of updatePtcmContainsPtcCurrentVersion; it upserts
     * mc_appstore_versions rows keyed by envid.
     */
    private static void updatePtcmContainsPtcAppstoreCurrentVersion(long envId, ProductInfo product) {
        Map<String, Map<String, String>> data = getPtcmContainsPtcData(product);
        if (data.isEmpty()) {
            return;
        }

        List<DynamicObject> versions = new ArrayList<>(data.size());
        for (Map.Entry<String, Map<String, String>> entry : data.entrySet()) {
            String productNumber = entry.getKey();
            DynamicObject version = VersionRecordService.loadAppstoreCurrentVersion(envId, productNumber);
            if (Objects.isNull(version)) {
                version = BusinessDataServiceHelper.newDynamicObject("mc_appstore_versions");
                version.set("envid", envId);
                version.set("productnumber", productNumber);
            }

            Map<String, String> map = entry.getValue();
            version.set("productname", map.get("name"));
            version.set("displayname", map.get("product_name"));
            version.set("isv", product.getIsv());
            version.set("executetime", new Date());
            version.set("version", map.get("ver"));
            version.set("formatver", "4.2");
            version.set("type", "ptc");
            versions.add(version);
        }

        SaveServiceHelper.save(versions.toArray(new DynamicObject[0]));
    }

    /**
     * Merges live cosmic versions into the "v" and "r" groups built from history. The live
     * versions come from a fresh read of every enabled data center of the tenants.
     */
    private static void replenishCurrentVersions(Map<String, List<VersionDetail>> versions, List<Long> tenantIds) {
        // 1.补充cosmic当前的版本
        Map<String, List<VersionDetail>> cosmicVersions = getCurrentCosmicVersions(tenantIds);
        List<VersionDetail> emeDetails = versions.get("v");

        // 2.插入正式版本，将没有加入的新版本进行处理
        String vType = "v";
        replenishCurrentVersions(versions, cosmicVersions, emeDetails, vType);

        // 3.插入r版本，将没有加入的新版本进行处理
        String rType = "r";
        replenishCurrentVersions(versions, cosmicVersions, emeDetails, rType);
    }

    /**
     * A cosmic entry is added only when the group has no entry with the same product number, so
     * history rows always win over live rows for a product. Duplicates across groups are left to
     * setCurrentVersions.
     */
    private static void replenishCurrentVersions(Map<String, List<VersionDetail>> versions, Map<String, List<VersionDetail>> cosmicVersions, List<VersionDetail> emeDetails, String productType) {
        List<VersionDetail> cosmicDetails = cosmicVersions.get(productType);
        if (cosmicDetails == null || cosmicDetails.isEmpty()) {
            return;
        }

        List<VersionDetail> details = versions.get(productType);
        for (VersionDetail cosmicDetail : cosmicDetails) {
            String productNumber = cosmicDetail.getProductNumber();
            VersionDetail detail = details.stream().filter(x -> StringUtils.equals(x.getProductNumber(), productNumber)).findFirst().orElse(null);
            if (detail == null) {
                details.add(cosmicDetail);
            }
        }
    }

    /**
     * Marks exactly one entry per product number as current, looking across every type group.
     */
    private static void setCurrentVersions(Map<String, List<VersionDetail>> versionDetails) {
        if (versionDetails == null || versionDetails.isEmpty()) {
            return;
        }

        Map<String, Map<String, String>> products = new HashMap<>(); // productNumber -> (ver, type)
        for (Map.Entry<String, List<VersionDetail>> entry : versionDetails.entrySet()) {
            List<VersionDetail> details = entry.getValue();
            if (details == null || details.isEmpty()) {
                continue;
            }
            String productType = entry.getKey();
            for (VersionDetail detail : details) {
                String productNumber = detail.getProductNumber();
                String version = detail.getVersion();

                Map<String, String> product = products.computeIfAbsent(productNumber, k -> new HashMap<>());
                String ver = product.get("ver");
                // Keeps the highest version seen per product together with the group it came from.
                // The comparison is strict, so on equal versions the entry encountered first
                // stays.
                if (StringUtils.isBlank(ver) || Tools.compareVersion(version, ver) > 0) {
                    product.put("ver", version);
                    product.put("type", productType);
                }
            }
        }

        if (products.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Map<String, String>> entry : products.entrySet()) {
            String productNumber = entry.getKey();
            Map<String, String> info = entry.getValue();
            String type = info.get("type");

            // Within the winning group, the first entry with that product number is flagged.
            // Because the query sorted by execution time descending, that entry is the most recent
            // record of the product there.
            VersionDetail detail = versionDetails.get(type).stream()
                    .filter(x -> StringUtils.equals(x.getProductNumber(), productNumber)).findFirst().orElse(null);
            if (detail != null) {
                detail.setCurrentVer(true);
            }
        }
    }

    /**
     * Returns true when the product number is absent from the set supplied by
     * MCResources.getProductNumberFiles. createCosmicProduct keeps only products that are present
     * in it.
     */
    private static boolean isIgnoreProduct(String productNumber) {
        Set<String> products = MCResources.getProductNumberFiles();
        return !products.contains(productNumber);
    }

    /**
     * The region is taken from the product-number prefix. For example, "galaxy_fi" gives galaxy,
     * "constellation_x" gives constellation, and everything else gives cosmic.
     */
    private static String getRegion(String productNumber) {
        if (StringUtils.startsWith(productNumber, "galaxy")) {
            return "galaxy";
        }
        if (StringUtils.startsWith(productNumber, "constellation")) {
            return "constellation";
        }
        return "cosmic";
    }

    /**
     * Only numbers with exactly one underscore are formatted. For example, "cosmic_bos" with
     * "6.0.5" gives "COSMIC.BOS.V6.0.5", while "a_b_c" or "abc" return the bare version.
     */
    private static String getDisplayName(String productNumber, String version) {
        String[] split = productNumber.split("_");
        if (split.length != 2) {
            return version;
        }
        return split[0].toUpperCase() + "." + split[1].toUpperCase() + ".V" + version;
    }

    private static Map<String, JSONObject> createCosmicProduct(Map<Long, List<IndustryVersion>> cosmicVersions) {
        // 3.过滤出组件化的产品，每个产品取最高版本
        Map<String, JSONObject> products = new HashMap<>(cosmicVersions.size());
        for (Map.Entry<Long, List<IndustryVersion>> entry : cosmicVersions.entrySet()) {
            List<IndustryVersion> cosmicVersion = entry.getValue();
            if (cosmicVersion == null || cosmicVersion.isEmpty()) {
                continue;
            }

            for (IndustryVersion item : cosmicVersion) {
                String isv = item.getIsv();
                String version = item.getVersion();
                String productNumber = item.getProductNumber();
                if (StringUtils.equalsIgnoreCase(isv, "kingdee") && Tools.compareVersion(version, "6.0") >= 0 && !isIgnoreProduct(productNumber)) {

                    JSONObject details = products.computeIfAbsent(productNumber, k -> new JSONObject());
                    String ver = details.getString("ver");
                    // Only a strictly lower version is skipped. An equal version from a later data
                    // center therefore overwrites the name and update time. For example, 6.0.5
                    // from one data center and 6.0.3 from another keep 6.0.5.
                    if (ver != null && Tools.compareVersion(version, ver) < 0) {
                        continue;
                    }

                    details.put("ver", version);
                    details.put("name", item.getProductName());
                    details.put("time", item.getUpdateTime());
                }
            }
        }

        return products;
    }

    /**
     * Collapses ptc items by name, keeping the name, display name and version of the highest
     * version. On equal versions the first item in TreeSet order is kept, because replacement
     * needs a strictly lower stored version.
     */
    private static Map<String, Map<String, String>> getPtcmContainsPtcData(ProductInfo product) {
        PtcList ptcList = product.getPtcList();
        if (ptcList == null || ptcList.getItems() == null || ptcList.getItems().isEmpty()) {
            // An absent or empty list yields an empty map, which makes both update callers return
            // without saving.
            return new HashMap<>(0);
        }
        TreeSet<Ptc> items = ptcList.getItems();
        Map<String, Map<String, String>> data = new HashMap<>(items.size());
        for (Ptc item : items) {
            String productNumber = item.getName();
            Map<String, String> map = data.computeIfAbsent(productNumber, k -> new HashMap<>());
            if (map.isEmpty() || Tools.compareVersion(map.get("ver"), item.getVersion()) < 0) {
                map.put("name", item.getNameCN());
                map.put("product_name", item.getDisplayName());
                map.put("ver", item.getVersion());
            }
        }

        return data;
    }
}
