/*
 * Gathers what validators need about one cluster's upgrade: the environment, AppStore and static
 * resource machines, patch warehouse settings, server type, service URL, the chosen data centers
 * and the parsed patch info. The two-argument constructor fills the environment-derived fields,
 * then the patch machine, server type and service URL in that order, because the server type reads
 * the patch path and nginx server. Data centers and patch info come later. initDataCenter or
 * setStrDcIds loads the DataCenter list, which initPatchInfo passes to UpgradeUtil, so data
 * centers must be set up before patch info.
 */
package kd.bos.mc.validate.service;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.common.enums.Server;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.upgrade.DocPathValue;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.NginxUtils;
import kd.bos.mc.utils.Tools;

/**
 * <p>
 * 1. 包含了集群信息，环境信息，集群机器信息，补丁服务器配置信息等；
 * 2. 解析补丁仓库的补丁根目录的补丁包信息
 * <p>
 *
 */
public class ValidateContext implements Serializable {
    private static final long serialVersionUID = -1682163798551226976L;

    /**
     * 服务器类型
     */
    private Server serverType;

    /**
     * 补丁平台配置
     */
    private int patchType;

    /**
     * 集群ID
     */
    private long clusterId;

    /**
     * 环境
     */
    private Environment environment;

    /**
     * AppStore 机器配置
     */
    private Machine appstoreMachine;

    /**
     * Normalised by Tools.getPathString from the environment's AppStore path; the URL beside it is
     * normalised by CommonUtils.getUrlPathWithSeparator.
     */
    private String appstorePath;
    private String appStoreUrl;

    /**
     * WebServer 静态资源机器配置
     */
    private Machine staticRsMachine;
    private String staticRsPath;


    /**
     * 补丁仓库机器配置
     */
    private Machine patchMachine;

    private String patchPath;
    private String patchUrl;

    /**
     * 补丁执行步骤
     */
    private Map<String, String> executeSteps;

    /**
     * 执行升级的数据中心ID集合
     */
    private List<Long> dcIds;
    /**
     * Reloaded from DataCenterService each time setStrDcIds runs; it is not rebuilt from dcIds.
     */
    private List<DataCenter> dataCenters;

    /**
     * 执行升级的数据中心ID集合逗号分隔的字符串
     */
    private String strDcIds;

    /**
     * Copied from the patch type in initPatchInfo and passed to UpgradeUtil when building patch
     * info for non-zero patch types.
     */
    private String rootSign;

    private PatchInfo patchInfo;

    /**
     * 服务器地址
     */
    private String serviceUrl;
    /**
     * A non-blank value selects OPENRESTY as server type, unless the patch path already chose
     * WINDOWS.
     */
    private String nginxServer;
    /**
     * 选项选用的待升级应用
     */
    private List<String> cusFileNames;

    /**
     * 是否为轻量化部署
     */
    private boolean isLightWeightDeploy;

    /**
     * Leaves every field at its default; callers must fill the context through setters.
     */
    public ValidateContext() {
    }

    public ValidateContext(long clusterId) {
        // Passes null steps, so UpgradeUtil.getUpgradeConf works out the execute steps from the
        // cluster alone.
        this(clusterId, null);
    }

    public ValidateContext(long clusterId, Map<String, Object> steps) {
        this.clusterId = clusterId;
        // Starts empty so getDcIds returns a list before initDataCenter runs.
        this.dcIds = new ArrayList<>(0);

        executeSteps = UpgradeUtil.getUpgradeConf(clusterId, steps);
        environment = EnvironmentService.getEnvironment(clusterId);
        isLightWeightDeploy = CommonUtils.isLightWeightDeploy();
        //appstore
        appstoreMachine = environment.getAppstore_machine();
        appstorePath = Tools.getPathString(environment.getAppstore_machine_path());
        appStoreUrl = CommonUtils.getUrlPathWithSeparator(environment.getAppstore_machine_url());

        // static_rs_machine_path
        staticRsMachine = environment.getStatic_rs_machine();
        staticRsPath = Tools.getPathString(environment.getStatic_rs_machine_path());

        // Must be set before initServerType, which reads it.
        nginxServer = NginxUtils.getNginxServer(clusterId);
        // Runs before initServerType because that method reads patchPath set here.
        initPatchMachineInfo();
        initServerType();
        initServiceUrl();
    }

    public long getClusterId() {
        return clusterId;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public Machine getAppstoreMachine() {
        return appstoreMachine;
    }

    public void setAppstoreMachine(Machine appstoreMachine) {
        this.appstoreMachine = appstoreMachine;
    }

    public String getAppstorePath() {
        return appstorePath;
    }

    public void setAppstorePath(String appstorePath) {
        this.appstorePath = appstorePath;
    }

    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    public void setAppStoreUrl(String appStoreUrl) {
        this.appStoreUrl = appStoreUrl;
    }

    public Machine getStaticRsMachine() {
        return staticRsMachine;
    }

    public void setStaticRsMachine(Machine staticRsMachine) {
        this.staticRsMachine = staticRsMachine;
    }

    public String getStaticRsPath() {
        return staticRsPath;
    }

    public void setStaticRsPath(String staticRsPath) {
        this.staticRsPath = staticRsPath;
    }

    public Machine getPatchMachine() {
        return patchMachine;
    }

    public void setPatchMachine(Machine patchMachine) {
        this.patchMachine = patchMachine;
    }

    public String getPatchPath() {
        return patchPath;
    }

    public void setPatchPath(String patchPath) {
        this.patchPath = patchPath;
    }

    public String getPatchUrl() {
        return patchUrl;
    }

    public void setPatchUrl(String patchUrl) {
        this.patchUrl = patchUrl;
    }

    public Map<String, String> getExecuteSteps() {
        return executeSteps;
    }

    public void setExecuteSteps(Map<String, String> executeSteps) {
        this.executeSteps = executeSteps;
    }

    public Server getServerType() {
        return serverType;
    }

    public void setServerType(Server serverType) {
        this.serverType = serverType;
    }

    public int getPatchType() {
        return patchType;
    }

    public void setPatchType(int patchType) {
        this.patchType = patchType;
    }

    public List<Long> getDcIds() {
        return dcIds;
    }

    public void setDcIds(List<Long> dcIds) {
        this.dcIds = dcIds;
    }

    public List<DataCenter> getDataCenters() {
        return dataCenters;
    }

    public void setDataCenters(List<DataCenter> dataCenters) {
        this.dataCenters = dataCenters;
    }

    public String getStrDcIds() {
        return strDcIds;
    }

    public void setStrDcIds(String strDcIds) {
        this.strDcIds = strDcIds;
        // Setting the id string also queries the data centers for the current clusterId, so
        // clusterId must already be set.
        initDataCenters();
    }

    public String getRootSign() {
        return rootSign;
    }

    public void setRootSign(String rootSign) {
        this.rootSign = rootSign;
    }

    public PatchInfo getPatchInfo() {
        return patchInfo;
    }

    public void setPatchInfo(PatchInfo patchInfo) {
        this.patchInfo = patchInfo;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getNginxServer() {
        return nginxServer;
    }

    public void setNginxServer(String nginxServer) {
        this.nginxServer = nginxServer;
    }

    public List<String> getCusFileNames() {
        return cusFileNames;
    }

    public void setCusFileNames(String cusOptins) {
        if (StringUtils.isEmpty(cusOptins)) {
            this.cusFileNames = new ArrayList<>();
        } else {
            // Comma-separated options are split and empty pieces dropped; "a,,b" gives [a, b], and
            // an empty string gives an empty list.
            this.cusFileNames = Arrays.stream(cusOptins.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        }
    }

    public boolean isLightWeightDeploy() {
        return isLightWeightDeploy;
    }

    public void setLightWeightDeploy(boolean lightWeightDeploy) {
        isLightWeightDeploy = lightWeightDeploy;
    }


    /**
     * 初始化补丁概览信息
     *
     * @param patchType 补丁类型
     * @param path      补丁概览路径
     * @param products  产品信息
     */
    public void initPatchInfo(PatchType patchType, String path, String products) {
        int patchTypeCode = patchType.getCode();
        this.setPatchType(patchTypeCode);
        String rootSign = patchType.getRootSign();
        this.setRootSign(rootSign);
        PatchInfo patchInfo;
        // The type built from code 0 parses a patch overview XML; any other code builds patch info
        // from the patch type's selected patches.
        if (patchTypeCode == new PatchType(0).getCode()) {
            // A blank path falls back to the default patch document.
            DocPathValue docPath = StringUtils.isBlank(path) ? PatchXmlUtil.getDefaultPatchDoc() : PatchXmlUtil.loadFileByPath(path);
            // When the document cannot be loaded this throws code 625, after patchType and
            // rootSign have already been updated but before patchInfo changes.
            if (docPath == null) {
                ErrorCode error = new ErrorCode(String.valueOf(625),
                        ResManager.loadKDString("补丁解析错误，无法使用升级功能。",
                                "ValidateContext_0", "bos-mc-upgrade", new Object[0]));
                throw new KDException(error, new Object[0]);
            }
            // Uses dataCenters, so initDataCenter must have run first or the data centers are
            // null.
            patchInfo = UpgradeUtil.getPatchInfo(environment, dataCenters, docPath, products, executeSteps);
        } else {
            patchInfo = UpgradeUtil.createSepPatchInfo(patchType.getSelectPatches(),
                    environment, dataCenters, rootSign, true);
        }
        this.setPatchInfo(patchInfo);
    }

    /**
     * 初始化补丁概览信息
     *
     * @param patchType 补丁类型
     * @param paths     补丁概览路径(List 结构)
     * @param products  产品信息(List 结构)
     */
    public void initPatchInfo(PatchType patchType, List<String> paths, List<String> products) {
        int patchTypeCode = patchType.getCode();
        this.setPatchType(patchTypeCode);
        String rootSign = patchType.getRootSign();
        this.setRootSign(rootSign);
        PatchInfo patchInfo;
        // Same flow as the string overload, but with list inputs.
        if (patchTypeCode == new PatchType(0).getCode()) {
            // Only the first path is used; a null or empty list, or a blank first entry, falls
            // back to the default document.
            DocPathValue docPath = paths == null || paths.isEmpty() || StringUtils.isBlank(paths.get(0))
                    ? PatchXmlUtil.getDefaultPatchDoc()
                    : PatchXmlUtil.loadFileByPath(paths.get(0));
            if (docPath == null) {
                ErrorCode error = new ErrorCode(String.valueOf(625),
                        ResManager.loadKDString("补丁解析错误，无法使用升级功能。",
                                "ValidateContext_0", "bos-mc-upgrade", new Object[0]));
                throw new KDException(error, new Object[0]);
            }
            // Only the first product entry is used; no products gives an empty string.
            String productNumbers = products == null || products.isEmpty() ? "" : products.get(0);
            patchInfo = UpgradeUtil.getPatchInfo(environment, dataCenters, docPath, productNumbers, executeSteps);
        } else {
            // Unlike the other overload, the whole products list is passed as the selected
            // patches.
            patchInfo = UpgradeUtil.createSepPatchInfo(products, environment, dataCenters, rootSign, true);
        }
        this.setPatchInfo(patchInfo);
    }

    /**
     * 初始化升级数据中心信息
     *
     * @param dcIds  升级数据中心ID
     * @param strDcId 升级数据中心ID(逗号分隔字符串)
     */
    public void initDataCenter(List<Long> dcIds, String strDcId) {
        // The list and the string are stored as given and not checked against each other; only the
        // string drives the DataCenter lookup.
        this.setDcIds(dcIds);
        this.setStrDcIds(strDcId);
    }

    /**
     * 初始化升级数据中心信息
     *
     * @param strDcIds 升级数据中心ID(逗号分隔字符串)
     */
    public void initDataCenter(String strDcIds) {
        // Setting the string first loads the DataCenter list; the id list is then parsed from the
        // same string.
        this.setStrDcIds(strDcIds);
        List<Long> dcIds = new ArrayList<>();
        String[] split = strDcIds.split(",");
        if (split.length > 0) {
            // Each comma-separated piece goes through Long.parseLong, so "12,34" gives [12, 34].
            Arrays.stream(split).forEach(x -> dcIds.add(Long.parseLong(x)));
        }
        this.setDcIds(dcIds);
    }

    /**
     * 加载管控平台配置的补丁机器信息
     */
    private void initPatchMachineInfo() {
        // Fetches the three patch warehouse keys from the MC self configuration in one call.
        JSONObject config = SelfConfService.getMcSelfConf(
                new String[]{
                        "patchwarehousemachine",
                        "patchwarehousepath",
                        "patchwarehouseurl"});
        long machineId = config.getLongValue("patchwarehousemachine");
        // fastjson's getLongValue yields 0 for a missing key, so the machine is looked up only
        // when an id is configured; otherwise patchMachine stays null.
        if (machineId != 0) {
            patchMachine = MachineService.getMachineById(machineId);
        }
        patchPath = Tools.getPathString(config.getString("patchwarehousepath"));
        patchUrl = CommonUtils.getUrlPathWithSeparator(config.getString("patchwarehouseurl"));
    }

    private void initServerType() {
        boolean isWindows = this.patchPath.startsWith("file://");
        if (isWindows) {
            this.serverType = Server.WINDOWS;
        } else if (StringUtils.isNotBlank(this.nginxServer)) {
            this.serverType = Server.OPENRESTY;
        } else {
            this.serverType = Server.LINUX;
        }
    }

    private void initDataCenters() {
        // Uses the current clusterId and strDcIds.
        this.setDataCenters(DataCenterService.getDataCenters(this.clusterId, this.strDcIds, true));
    }

    private void initServiceUrl() {
        String url = this.environment.getService_url();
        // A blank URL becomes "".
        if (StringUtils.isBlank(url)) {
            this.serviceUrl = "";
        } else if (url.startsWith("http")) {
            this.serviceUrl = CommonUtils.getUrlPathWithSeparator(url);
        } else {
            this.serviceUrl = "http://" + url + "/ierp/";
        }
    }


}
