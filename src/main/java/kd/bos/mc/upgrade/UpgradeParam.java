/*
 * Carries the settings of one upgrade task: environment, comma-joined data-center ids, patch path,
 * execution steps, patch info and gray-release options. The constructors resolve steps through
 * UpgradeUtil.getUpgradeConf. Setting a PatchInfo also copies its Environment and derives
 * isWindows from the appstore machine path. The patch info and the update id are produced lazily
 * on the first getter call when unset. genDcUpgradeParam builds one DCUpgradeParam from the
 * current state and caches it, so every later call returns that same object.
 */
package kd.bos.mc.upgrade;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.mc.common.constant.UpgradeConfigConst;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.Tools;

import org.apache.commons.lang3.StringUtils;

public class UpgradeParam implements Serializable {
    private static final long serialVersionUID = -5537268186419783174L;
    private long envId;
    private String datacenterIds;
    private String path;
    @Deprecated
    private String productNumber;
    /**
     * Holds the step map returned by UpgradeUtil.getUpgradeConf, or whatever setExecSteps stores
     * later.
     */
    private Map<String, String> execSteps;
    private PatchInfo patchInfo;
    // 当前区域的发版模型
    private UpgradeModel upgradeModel = UpgradeModel.ALL;
    // 是否为api升级
    private boolean isFromApi = false;
    // 是否为大表补丁包
    private boolean bigTablePack = false;
    // 整个升级任务是否需要重启，默认重启
    private boolean isRestartEnv = true;
    private Environment environment;
    private boolean isWindows;

    // 是否灰度发布
    private volatile boolean grayUpgrade;
    //遍历升级时，当前应用服务器组
    private volatile String appGroup;

    //全量App升级
    private boolean allAppGray;

    //指定的升级数据中心ID
    private String upgradeDc;

    //指定升级补丁类型
    String upgradeType;

    /**
     * Null until getUpdateId generates a value or setUpdateId supplies one.
     */
    Long updateId;

    public UpgradeParam() {
    }

    public UpgradeParam(long envId, String datacenterIds, Map<String, Object> execSteps) {
        // Path and product number become empty strings here, whereas genSepUpgradeParam and
        // genGrayUpgradeParam pass null.
        this(envId, datacenterIds, "", "", execSteps);
    }

    public UpgradeParam(long envId, String datacenterIds, String path, String productNumber) {
        // Null steps are passed to getUpgradeConf, which decides the defaults.
        this(envId, datacenterIds, path, productNumber, null);
    }

    public UpgradeParam(long envId, String datacenterIds, String path, String productNumber, Map<String, Object> execSteps) {
        this.envId = envId;
        this.datacenterIds = datacenterIds;
        this.path = path;
        this.productNumber = productNumber;
        initSteps(envId, execSteps);
    }

    public static UpgradeParam genSepUpgradeParam(long envId, String datacenterIds, PatchInfo patchInfo, Map<String, Object> execSteps) {
        // The patch info is supplied directly, so getPatchInfo will not try to load it from the
        // null path.
        UpgradeParam upgradeParam = new UpgradeParam(envId, datacenterIds, null, null, execSteps);
        upgradeParam.setFromApi(true);
        upgradeParam.setPatchInfo(patchInfo);
        return upgradeParam;
    }

    public static UpgradeParam genGrayUpgradeParam(long envId, PatchInfo patchInfo) {
        Map<String, Object> execSteps = UpgradeUtil.grayExecuteUnitMap0();
        Set<String> enableDcIds = EnvironmentService.getEnableDcIds(envId);
        // The ids of every enabled data center are joined with commas; for example, ids 1 and 2
        // give "1,2" in the set's iteration order.
        UpgradeParam upgradeParam = new UpgradeParam(envId, String.join(",", enableDcIds), null, null, execSteps);
        upgradeParam.setPatchInfo(patchInfo);
        upgradeParam.setGrayUpgrade(true);
        upgradeParam.setAppGroup(patchInfo.getFirstProductInfo().getAppGroup());
        // The first product's app group wins; the patch-level group is used only when that is null
        // or empty.
        if (StringUtils.isEmpty(upgradeParam.getAppGroup())){
            upgradeParam.setAppGroup(patchInfo.getAppGroup());
        }
        return upgradeParam;
    }


    /**
     * Maps each name in UPGRADE_CONFIGS to the string "false".
     */
    private static Map<String, Object> getSteps() {
        return Arrays.stream(UpgradeConfigConst.UPGRADE_CONFIGS)
                .collect(Collectors.toMap(k -> k, v -> "false"));
    }

    private void initSteps(long envId, Map<String, Object> initialExecSteps) {
        execSteps = UpgradeUtil.getUpgradeConf(envId, initialExecSteps);
    }

    private void initEnvParam(PatchInfo patchInfo) {
        Environment environment = patchInfo.getEnvironment();
        // The field must be assigned first, because isWindowsPlatform reads this.environment
        // rather than its parameter.
        this.environment = environment;
        this.isWindows = isWindowsPlatform(environment);
    }

    private boolean isWindowsPlatform(Environment environment) {
        if (Objects.isNull(environment)) {
            return false;
        }
        return Tools.isWindowsLoaclPath(this.environment.getAppstore_machine_path());
    }

    public Map<String, String> getExecSteps() {
        return execSteps;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public boolean isWindows() {
        return isWindows;
    }

    public void setPatchInfo(PatchInfo patchInfo) {
        this.patchInfo = patchInfo;
        // Passing null clears patchInfo but keeps any environment and isWindows set earlier.
        if (Objects.nonNull(patchInfo)) {
            initEnvParam(patchInfo);
        }
    }

    public PatchInfo getPatchInfo() {
        // The load uses the current path, product number, data-center ids and steps. If it yields
        // null, it is tried again on the next call.
        if (patchInfo == null) {
            setPatchInfo(UpgradeUtil.getPatchInfo(envId, this.getPath(), this.getProductNumber(), this.getDatacenterIds(), execSteps));
        }
        return patchInfo;
    }

    public boolean isRestartEnv() {
        return isRestartEnv;
    }

    public void setRestartEnv(boolean restartEnv) {
        isRestartEnv = restartEnv;
    }

    public void setUpgradeModel(UpgradeModel upgradeModel) {
        this.upgradeModel = upgradeModel;
    }

    public long getEnvId() {
        return envId;
    }

    public String getDatacenterIds() {
        return datacenterIds;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public UpgradeModel getUpgradeModel() {
        return upgradeModel;
    }

    public boolean isFromApi() {
        return isFromApi;
    }

    public void setFromApi(boolean fromApi) {
        isFromApi = fromApi;
    }

    public boolean isBigTablePack() {
        return bigTablePack;
    }

    public void setBigTablePack(boolean bigTablePack) {
        this.bigTablePack = bigTablePack;
    }

    public boolean isGrayUpgrade() {
        return grayUpgrade;
    }

    public void setGrayUpgrade(boolean grayUpgrade) {
        this.grayUpgrade = grayUpgrade;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public boolean isAllAppGray() {
        return allAppGray;
    }

    public void setAllAppGray(boolean allAppGray) {
        this.allAppGray = allAppGray;
    }

    /**
     * 缓存生成的DCUpgradeParam，避免重复生成
     */
    private Map<String, DCUpgradeParam> map = new ConcurrentHashMap<>(2);

    public DCUpgradeParam genDcUpgradeParam(long updateId) {
        // The updateId and field values of the first call are fixed into the cached object, and
        // later calls or later setter changes do not alter it. this.patchInfo is read directly, so
        // it is whatever has been set or loaded up to that point.
        return map.computeIfAbsent(DCUpgradeParam.class.getName(), key -> {
            DCUpgradeParam dcUpgradeParam = new DCUpgradeParam(this.envId, updateId, this.patchInfo, this.isWindows, this.bigTablePack, this.upgradeModel);

            dcUpgradeParam.setAppGroup(appGroup);
            dcUpgradeParam.setGrayUpgrade(grayUpgrade);
            dcUpgradeParam.setAllAppGray(allAppGray);

            return dcUpgradeParam;
        });
    }

    public void setUpgradeDc(String upgradeDc) {
        this.upgradeDc = upgradeDc;
    }

    public String getUpgradeDc() {
        return upgradeDc;
    }

    public void setEnvId(long envId) {
        this.envId = envId;
    }

    public void setDatacenterIds(String datacenterIds) {
        this.datacenterIds = datacenterIds;
    }

    public void setExecSteps(Map<String, String> execSteps) {
        this.execSteps = execSteps;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public void setWindows(boolean windows) {
        isWindows = windows;
    }

    public Map<String, DCUpgradeParam> getMap() {
        return map;
    }

    public void setMap(Map<String, DCUpgradeParam> map) {
        this.map = map;
    }

    public String getUpgradeType() {
        return this.upgradeType;
    }

    public void setUpgradeType(String upgradeType) {
        this.upgradeType = upgradeType;
    }

    public long getUpdateId() {
        // Generated once and then reused; setUpdateId replaces it.
        if (updateId == null) {
            updateId = UpgradeUtil.genUpdateId();
        }
        return updateId;
    }

    public void setUpdateId(long updateId) {
        this.updateId = updateId;
    }

    @Override
    public String toString() {
        // Patch info, environment and the gray-release fields are not included.
        return "UpgradeParam{" +
                "envId=" + envId +
                ", datacenterIds='" + datacenterIds + '\'' +
                ", path='" + path + '\'' +
                ", productNumber='" + productNumber + '\'' +
                ", upgradeModel=" + upgradeModel +
                ", isFromApi=" + isFromApi +
                ", isBigTable=" + bigTablePack +
                ", execSteps=" + execSteps +
                '}';
    }
}
