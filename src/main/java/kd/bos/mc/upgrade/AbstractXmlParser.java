/*
 * Base class for reading a patch's kdpkgs XML and working out what it would upgrade in the current
 * environment. The constructor parses the document, splits the requested product numbers, copies
 * the data-center list, reads the environment's cluster and product versions, and sets the
 * warehouse URL and path prefixes. getPatchInfo is the single entry point: it takes products from
 * the subclass, builds the per-data-center DM lists through getAllDm and getDms, and collects
 * jars, remove items and static resources only when their execute units are enabled. It can also
 * unzip DM archives on the warehouse machine, and it caches the resulting PatchInfo.
 */
package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.StringUtil;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.mode.RemoveItem;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.NginxUtils;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.xml.pkg.App;
import kd.bos.mc.xml.pkg.Description;
import kd.bos.mc.xml.pkg.Kdpkg;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

public abstract class AbstractXmlParser {

    /**
     * Supplies both the XML document and the relative path that is joined into every DM URL and
     * path.
     */
    protected DocPathValue docPath;

    @Deprecated
    protected String appIdsFilter;


    /**
     * 需要升级的产品编码
     */
    protected Set<String> productNumbers;

    /**
     * 当前集群中产品信息的版本
     */
    protected HashMap<String, String> currentClusterVersions;

    /**
     * 当前环境中产品信息的版本
     */
    protected HashMap<String, String> currentProductVersions;

    protected Environment environment;

    /**
     * Stays null when the XML fails to parse, because the constructor only logs that error.
     */
    protected Kdpkgs kdpkgs;

    /**
     * Set by initPatchWareHouse and always ends with a separator, either "/" or "\" for a Windows
     * local path.
     */
    protected String patchWarehouseUrl;

    protected String patchWarehousePath;

    /**
     * 数据中心信息
     */
    private List<DataCenter> dataCenters;

    /**
     * Cache for getPatchInfo, so only the first call does the analysis.
     */
    private PatchInfo patchInfo;

    /**
     * 自定义指定补丁中需要升级的dm包
     */
    public List<String> customDmNames;

    private static final Logger LOGGER = LoggerBuilder.getLogger(AbstractXmlParser.class);

    /**
     * 分析升级包，返回所有升级包中所需升级的jar包列表 和 具体需要执行的升级脚本
     *
     * @return List<Jar>
     */
    protected abstract List<Jar> jarAnalysis();

    /**
     * 获取废弃项数据
     */
    protected abstract List<RemoveItem> getRemoveItems();

    /**
     * 分析xml，根据xml内容，安装路径等信息分析需要升级的静态资源文件
     */
    protected abstract HashMap<String, Object> getStaticRs();

    /**
     * 获取补丁涉及到的所有升级产品数据
     */
    protected abstract Map<String, ProductInfo> getProductInfo();

    /**
     * The environment must be non-null because its version maps are read here. productNumbers may
     * be separated by "|" or ",", and empty pieces are dropped, so "A|B,,C" gives {A, B, C}; an
     * empty string leaves the set null.
     */
    public AbstractXmlParser(DocPathValue docPathValue, String productNumbers,
                             List<DataCenter> dataCenters, Environment environment, List<String> customDmNames) {

        this.docPath = docPathValue;
        if (Objects.nonNull(docPath)) {
            try {
                this.kdpkgs = (Kdpkgs) JaxbUtils.xml2Bean(docPath.getDoc(), Kdpkgs.class);
            } catch (Exception e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        if (StringUtils.isEmpty(productNumbers)) {
            this.productNumbers = null;
        } else {
            this.productNumbers = new HashSet<>();
            //外部传递的中间过程中使用|标识
            String[] tmp = productNumbers.split("[|,]");
            for (String num : tmp) {
                if (!StringUtils.isEmpty(num)) {
                    this.productNumbers.add(num);
                }
            }
        }

        // Stores a new list, empty when null is passed, so callers do not share this class's list.
        this.dataCenters = new ArrayList<>();
        if (Objects.nonNull(dataCenters)) {
            this.dataCenters = new ArrayList<>(dataCenters);
        }
        this.environment = environment;
        this.currentClusterVersions = environment.getClusterVersions();
        this.currentProductVersions = environment.getProductVersions();

        this.customDmNames = customDmNames;

        initialize();
    }

    private void initialize() {
        initPatchWareHouse();
    }

    /**
     * ConfigUtils strips one trailing "/", and this method adds a single separator back. When the
     * URL is a Windows local path, both prefixes use "\" instead.
     */
    private void initPatchWareHouse() {
        patchWarehouseUrl = ConfigUtils.getHttpRootPath() + "/";
        patchWarehousePath = ConfigUtils.getPatchWareHousePath() + "/";
        if (Tools.isWindowsLoaclPath(patchWarehouseUrl)) {
            patchWarehouseUrl = ConfigUtils.getHttpRootPath() + "\\";
            patchWarehousePath = ConfigUtils.getPatchWareHousePath() + "\\";
        }
    }

    public Set<String> getProductNumbers() {
        return this.productNumbers;
    }

    /**
     * Returns keys dc_dms (center id as a string mapped to its DM count), dm_count (the total) and
     * dms (a list of maps, each holding a datacenter and its segmented DM lists). It returns an
     * empty map when no data center matches any DM, and getPatchInfo relies on that emptiness
     * check.
     */
    private Map<String, Object> getDms(long envId) {
        Map<String, Object> res = new HashMap<>(6);
        int allDMCount = 0;
        Map<String, Integer> dcDMs = new HashMap<>(dataCenters.size());
        List<Map<String, Object>> dms = new ArrayList<>(10);
        // 对各数据中心的DM进行排序分段
        PackComparator<DM> comparator = PackComparatorFactory.comparator(envId);
        List<DM> totalDM = getAllDm();
        // Each data center filters its own DM.copy of the full list by its versions. A center with
        // no matching DM is skipped and gets no dc_dms entry: with centers of 3 and 0 DMs,
        // dm_count is 3.
        for (DataCenter dataCenter : dataCenters) {
            List<DM> allDM = DM.copy(totalDM);
            List<DM> dcDM = DMFilter.byDCVersion(allDM, dataCenter.getVersions());
            if (CollectionUtils.isEmpty(dcDM)) {
                continue;
            }
            int dcDMCount = dcDM.size();
            List<List<DM>> allSegDm = comparator.oderDcDms(dcDM);
            Map<String, Object> tmp = new HashMap<>();
            tmp.put("datacenter", dataCenter);
            tmp.put("dms", allSegDm);
            dms.add(tmp);
            dcDMs.put(String.valueOf(dataCenter.getCenterId()), dcDMCount);
            allDMCount += dcDMCount;
        }

        res.put("dc_dms", dcDMs);
        res.put("dm_count", allDMCount);
        res.put("dms", dms);
        if (Objects.equals(allDMCount, 0)) {
            return new HashMap<>();
        }

        return res;
    }

    /**
     * 获取应用xml包内的所有dm包路径
     *
     * @return DM列表
     */
    private List<DM> getAllDm() {

        String patchWarehouseUrl = this.patchWarehouseUrl;
        String patchWarehousePath = this.patchWarehousePath;
        String separator = "/";
        // If either prefix is a Windows local path, both joins use "\"; only the URL goes through
        // Windows.getTruePath.
        if (Tools.isWindowsLoaclPath(patchWarehouseUrl) || Tools.isWindowsLoaclPath(patchWarehousePath)) {
            patchWarehouseUrl = Windows.getTruePath(patchWarehouseUrl);
            separator = "\\";
        }
        List<DM> res = new LinkedList<>();
        String isv = this.getIsv();
        String releaseTime = this.getReleaseTime();
        String disPlayName = this.getDisplayName();
        List<String> customDms = this.customDmNames;
        boolean custom = Objects.nonNull(customDms) && !customDms.isEmpty();
        for (Product product : kdpkgs.getProducts()) {
            String productNum = product.getName();
            String productName = product.getNameCN();
            String productVer = product.getVersion();
            boolean productForce = product.isForce();
            String language = PatchXmlUtil.getLanguage(product);
            Set<App> apps = product.getApp();
            if (apps == null || apps.isEmpty()) {
                continue;
            }

            for (App app : product.getApp()) {
                String appVersion = app.getVersion();
                String appIds = app.getAppIds();
                String appName = app.getName();
                String appForce = app.getForce();
                for (String resourceId : app.getResource().split(",")) {
                    Kdpkg kdpkg = PatchXmlUtil.getKdpkg(kdpkgs.getKdpkg(), resourceId, "dm");
                    if (Objects.isNull(kdpkg)) {
                        continue;
                    }
                    String kdpkgName = kdpkg.getName();
                    if (custom && !customDms.contains(kdpkgName)) {
                        // 指定了自定义dm包时, 当前包不在其中则跳过
                        continue;
                    }

                    String secret = PatchXmlUtil.getSecret(kdpkg);
                    String sourcePath = PatchXmlUtil.getSourcePath(kdpkg);
                    String dmUrl = CommonUtils.joinSeparator(separator, new String[]{patchWarehouseUrl,
                            docPath.getPath(), sourcePath, kdpkgName});
                    String dmPath = CommonUtils.joinSeparator(separator, new String[]{patchWarehousePath,
                            docPath.getPath(), sourcePath, kdpkgName});

                    DM dm = DM.create()
                            .isv(isv)
                            .releaseTime(releaseTime)
                            .displayName(disPlayName)
                            .productNumber(productNum)
                            .productName(productName)
                            .productVersion(productVer)
                            .ver(appVersion).appIds(appIds)
                            .appName(appName)
                            .isForce(productForce && Boolean.parseBoolean(appForce))
                            .secret(secret).dmUrl(dmUrl)
                            .dmPath(dmPath)
                            .name(kdpkgName)
                            .language(language)
                            .build();
                    res.add(dm);
                }
            }
        }
        return res;
    }

    protected String getPatchDescription() {
        return null;
    }

    protected String getDescContent() {
        Description description = this.kdpkgs.getDescription();
        return Objects.nonNull(description) ? StringUtil.replaceBlank(description.getContent()) : "";
    }

    protected String getIsv() {
        return this.kdpkgs.getIsv();
    }

    /**
     * Reads the time straight from the description, unlike getDescContent, which returns "" when
     * there is no description.
     */
    protected String getDescReleaseTime() {
        return this.kdpkgs.getDescription().getTime();
    }

    protected String getReleaseTime() {
        return PatchXmlUtil.getReleaseTime(this.kdpkgs);
    }

    protected String getDisplayName() {
        return PatchXmlUtil.getDisplayName(this.kdpkgs);
    }

    protected boolean isStandard() {
        return true;
    }

    /**
     * 与环境对比分析所有补丁需要升级的产品
     *
     * @param envId
     * @param executeUnitMap 表示可执行的功能按钮, 用于判断是否需要初始化高级功能
     * @return PatchInfo
     */
    public PatchInfo getPatchInfo(Long envId, Map<String, String> executeUnitMap) {

        if (Objects.nonNull(this.patchInfo)) {
            return this.patchInfo;
        }

        Map<String, ProductInfo> productInfo = this.getProductInfo();
        boolean advanceApp = UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.appstore"));
        boolean advanceStaticRs = UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.staticresource"));

        if (Objects.isNull(productInfo) || productInfo.size() == 0) {
            ErrorCode error = new ErrorCode("625", ResManager.loadKDString("未检测到有需要升级的产品信息。", "AbstractXmlParser_0", "bos-mc-upgrade", new Object[0]));
            throw new KDException(error);
        }

        // 获得补丁版本，也就是xml文件的头上ver标识；如果没有，取产品版本排序后的第一个，没有产品时默认给个2.0
        String ver = kdpkgs.getVer();
        // The literal string "null" counts as missing. Versions are sorted with
        // Tools.compareVersion and the first is taken, so products at 5.0 and 4.0 give a patch
        // version of "4.0".
        if (StringUtils.isEmpty(ver) || "null".equals(ver)) {
            Set<Product> products = kdpkgs.getProducts();
            if (products.isEmpty()) {
                ver = "2.0";
            } else {
                List<String> collect = products.stream()
                        .map(Product::getVersion)
                        .sorted(Tools::compareVersion)
                        .collect(Collectors.toList());
                ver = collect.get(0);
            }
        }

        // increment字段为1的补丁包是增量补丁，其余都按完全版处理
        String increment = kdpkgs.getIncrement();
        // Only increment equal to "1" marks an incremental patch; null, "0" or any other value
        // counts as full.
        boolean isFullPatch = Objects.isNull(increment) || !StringUtils.equals(increment, "1");
        Map<String, Object> dms = this.getDms(envId);
        List<Jar> jars = null;
        List<RemoveItem> removeItems = null;
        // When these units are disabled, jars, removeItems and staticRs stay null and are passed
        // on as null.
        if (advanceApp) {
            jars = this.jarAnalysis();
            removeItems = this.getRemoveItems();
        }
        Map<String, Object> staticRs = null;
        if (advanceStaticRs) {
            staticRs = this.getStaticRs();
        }
        // Unzipping runs only when UpgradeUtil enables it, the environment is not served by an
        // nginx server, and the deployment is not lightweight.
        if (UpgradeUtil.isUnzip() && !NginxUtils.isDeployNginxServer(envId)
                && !CommonUtils.isLightWeightDeploy()) {
            // 在补丁仓库机器上将DM的压缩文件解压到同名目录中
            Machine warehouseMachine = ConfigUtils.getPatchWarehouseMachine();
            if (!dms.isEmpty() && Objects.nonNull(dms.get("dms"))) {
                List<Map<String, Object>> allDcDMInfo = (List<Map<String, Object>>) dms.get("dms");
                Set<String> paths = PatchXmlUtil.parseDmAbsolutePath(allDcDMInfo);
                for (String path : paths) {
                    // Each archive is extracted into a directory named like the file without its
                    // last extension, for example a.zip into a. The directory is removed and
                    // recreated first, so no old files remain.
                    String dir = shellQuote(path.substring(0, path.lastIndexOf('.')));
                    String cmd = String.format("rm -fr %s && mkdir -p %s && unzip -q -o %s -d %s", dir, dir, shellQuote(path), dir);
                    SCPUtils.ShellResult shellResult = SCPUtils.execShell(warehouseMachine, cmd);
                    // Exit statuses 0 and 1 are both accepted; any other status, or no result at
                    // all, aborts with KDException 625.
                    if (Objects.isNull(shellResult) || (shellResult.getExist_status() != 0 && shellResult.getExist_status() != 1)) {
                        ErrorCode error = new ErrorCode(String.valueOf(625), ResManager.loadKDString("解压dm包失败", "AbstractXmlParser_1", "bos-mc-upgrade", new Object[0]));
                        throw new KDException(error);
                    }
                }
            }
        }

        patchInfo = new PatchInfo(jars, dms, staticRs, productInfo, this.getPatchDescription(), this.getIsv(),
                this.isStandard(), this.isNeedUpgrade(productInfo), this.environment, this.dataCenters, ver);
        patchInfo.setXmlPath(this.docPath.getPath());
        patchInfo.setFullPatch(isFullPatch);
        patchInfo.setRemoveItems(removeItems);
        return patchInfo;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so that the shell
     * treats it as one literal word; a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * 判断产品是否升级
     *
     * @param products 产品列表
     */
    protected boolean isNeedUpgrade(Map<String, ProductInfo> products) {
        if (Objects.isNull(products) || products.size() == 0) {
            return false;
        }

        for (ProductInfo info : products.values()) {
            if (info.isNeedUpgrade()) {
                return true;
            }
        }

        return false;
    }
}
