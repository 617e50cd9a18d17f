/*
 * Holds the state of a whole upgrade run as a fastjson bean: version and product data, timing,
 * data center ids, and one SegmentDetails per segment under the key info. Fields with ordinal
 * values form the JSON document in that order. The current process code and the unlock flag are
 * runtime-only state marked serialize=false. A segment is looked up by its ProcessCode, the
 * current segment follows from currentExecProcessCode, and isAllSegSuccess folds the segment
 * statuses into one overall result.
 */
package kd.bos.mc.upgrade.pojo;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;

/**
 * 升级状态序列化。fastjson 升级详情序列化
 * */
public class UpgradeStatus implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes earlier serialized forms
     * unreadable.
     */
    private static final long serialVersionUID = 4220081626392995050L;
    /* 升级进度 */
    @JSONField(ordinal = 1)
    private Integer process;

    /* 升级状态*/
    @JSONField(ordinal = 2)
    private UpgradeStatusEnum stat;

    @JSONField(ordinal = 3)
    private String envNum;

    @JSONField(ordinal = 4)
    private String envName;

    @JSONField(ordinal = 5)
    private Long eachSegProgress;

    @JSONField(ordinal = 6)
    private String srcVersion;

    @JSONField(ordinal = 7)
    private String dstVersion;
    /**
     * 发行版源版本
     * */
    @JSONField(ordinal = 8)
    private String displaySrcVersion;
    /**
     * 发行版目标版本
     * */
    @JSONField(ordinal = 9)
    private String displayDstVersion;

    @JSONField(ordinal = 10)
    private String products;
    /**
     * 升级id
     * */
    @JSONField(ordinal = 11)
    private Long updateId;

    @JSONField(ordinal = 12)
    private String productNumbers;
    /* 升级任务开始时间 */
    @JSONField(ordinal = 13)
    private Long startTime;
    /* 升级总计耗时*/
    @JSONField(ordinal = 14)
    private Long consumingTimeTotal;

    @JSONField(ordinal = 15)
    private String isv;
    /**
     * 是否标准升级
     * */
    @JSONField(ordinal = 16)
    private Boolean isStandard;
    /**
     * 升级类型
     * */
    @JSONField(ordinal = 17)
    private String upgradeType;
    /**
     * 升级元数据资产包xml路径
     * */
    @JSONField(ordinal = 18)
    private String xmlPath;
    /**
     * 用户是否要求分步骤确认
     * */
    @JSONField(ordinal = 19)
    private Boolean sep;
    /**
     * 所有升级中数据中心id
     * */
    @JSONField(ordinal = 20)
    private List<Long> dcIds = new ArrayList<>();
    /**
     * segmentDetails列表
     * */
    @JSONField(name = "info",ordinal = 21)
    private List<SegmentDetails> segmentDetails = new ArrayList<>();
    /**
     * 当前正在执行的步骤
     * */
    @JSONField(serialize = false)
    private ProcessCode currentExecProcessCode;

    /**
     * 本次小步骤是否解锁/收到用户确认命令
     * */
    @JSONField(serialize = false)
    private final AtomicBoolean unlock = new AtomicBoolean();

    public String getSrcVersion() {
        return srcVersion;
    }

    public void setSrcVersion(String srcVersion) {
        this.srcVersion = srcVersion;
    }

    public String getDstVersion() {
        return dstVersion;
    }

    public void setDstVersion(String dstVersion) {
        this.dstVersion = dstVersion;
    }

    public String getDisplaySrcVersion() {
        return displaySrcVersion;
    }

    public void setDisplaySrcVersion(String displaySrcVersion) {
        this.displaySrcVersion = displaySrcVersion;
    }

    public String getDisplayDstVersion() {
        return displayDstVersion;
    }

    public void setDisplayDstVersion(String displayDstVersion) {
        this.displayDstVersion = displayDstVersion;
    }

    public String getProducts() {
        return products;
    }

    public void setProducts(String products) {
        this.products = products;
    }

    public String getProductNumbers() {
        return productNumbers;
    }

    public void setProductNumbers(String productNumbers) {
        this.productNumbers = productNumbers;
    }

    public Integer getProcess() {
        return process;
    }

    public void setProcess(Integer process) {
        this.process = process;
    }

    public UpgradeStatusEnum getStat() {
        return stat;
    }

    public void setStat(UpgradeStatusEnum stat) {
        this.stat = stat;
    }

    public Long getUpdateId() {
        return updateId;
    }

    public void setUpdateId(Long updateId) {
        this.updateId = updateId;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getConsumingTimeTotal() {
        return consumingTimeTotal;
    }

    public void setConsumingTimeTotal(Long consumingTimeTotal) {
        this.consumingTimeTotal = consumingTimeTotal;
    }

    public String getEnvName() {
        return envName;
    }

    public void setEnvName(String envName) {
        this.envName = envName;
    }

    public String getEnvNum() {
        return envNum;
    }

    public void setEnvNum(String envNum) {
        this.envNum = envNum;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public Boolean getStandard() {
        return isStandard;
    }

    public void setStandard(Boolean standard) {
        isStandard = standard;
    }

    public Long getEachSegProgress() {
        return eachSegProgress;
    }

    public void setEachSegProgress(Long eachSegProgress) {
        this.eachSegProgress = eachSegProgress;
    }



    public String getUpgradeType() {
        return upgradeType;
    }

    public void setUpgradeType(String upgradeType) {
        this.upgradeType = upgradeType;
    }

    public String getXmlPath() {
        return xmlPath;
    }

    public void setXmlPath(String xmlPath) {
        this.xmlPath = xmlPath;
    }

    public Boolean getSep() {
        return sep;
    }

    public void setSep(Boolean sep) {
        this.sep = sep;
    }

    /**
     * Both lists start empty, so their getters return a list rather than null unless a setter was
     * given null.
     */
    public List<Long> getDcIds() {
        return dcIds;
    }

    /**
     * Replaces the list outright; passing null makes getDcIds return null.
     */
    public void setDcIds(List<Long> dcIds) {
        this.dcIds = dcIds;
    }

    public List<SegmentDetails> getSegmentDetails() {
        return segmentDetails;
    }

    /**
     * Replaces the whole segment list, which changes what the ProcessCode lookups and
     * isAllSegSuccess see.
     */
    public void setSegmentDetails(List<SegmentDetails> segmentDetails) {
        this.segmentDetails = segmentDetails;
    }

    /**
     * The flag is an AtomicBoolean, so a value set on one thread is seen by a reader on another
     * without extra locking.
     */
    @JSONField(serialize = false)
    public boolean isUnlock() {
        return unlock.get();
    }

    @JSONField(serialize = false)
    public void setUnlock(boolean unlock) {
        // Also kept out of JSON, so a status read back from JSON starts with the flag false.
        this.unlock.set(unlock);
    }

    /**
     * serialize=false on these accessors keeps fastjson from writing derived or runtime values
     * into the JSON document.
     */
    @JSONField(serialize = false)
    public SegmentDetails getSegmentDetails(ProcessCode processCode) {
        // Compares process codes by identity (==) and returns the first match in list order, or
        // null when none matches.
        return this.segmentDetails.stream()
                .filter(p -> p.getProcessCode() == processCode)
                .findFirst()
                .orElse(null);
    }

    @JSONField(serialize = false)
    public SegmentDetails getCurrentExecSegmentDetails() {
        // With no current process code set, the lookup runs with null and returns the first
        // segment whose processCode is also null, or null if there is none.
        return this.getSegmentDetails(this.getCurrentExecProcessCode());
    }

    @JSONField(serialize = false)
    public ProcessCode getCurrentExecProcessCode() {
        return currentExecProcessCode;
    }

    @JSONField(serialize = false)
    public void setCurrentExecProcessCode(ProcessCode currentExecProcessCode) {
        // Not serialized, so after a JSON round trip this is null until it is set again.
        this.currentExecProcessCode = currentExecProcessCode;
    }

    @JSONField(serialize = false)
    public UpgradeStatusEnum isAllSegSuccess() {
        // Only FAILURE counts here: an empty list, or segments still in some other state, gives
        // SUCCESS.
        Optional<SegmentDetails> any = getSegmentDetails().stream().filter(p -> p.getStatus() == SegmentStatusEnum.FAILURE).findAny();
        return any.isPresent() ? UpgradeStatusEnum.FAILURE : UpgradeStatusEnum.SUCCESS;
    }

}
