/*
 * Holds what one upgrade patch carries: jars, static resources, dm packs with per-data-center
 * counts, remove items, forced configuration items, product info and the target environment and
 * data centers. The full constructor unpacks the dm map and marks the patch as a full,
 * non-separate patch; everything else can be changed later through setters, or through the
 * chaining methods for appGroup and appIds. SegmentExecutionManager reads the jar list, static
 * resources, dm list, configurations and isv to decide which upgrade steps run.
 */
package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.mc.configuration.pojo.Configuration;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.mode.RemoveItem;

/**
 * 升级包的相关信息
 */
public class PatchInfo {
	/**
	 * jar包列表
	 */
	private List<Jar> jarZips;
	/**
	 * 资源文件
	 */
	private Map<String, Object> staticRs;
	/**
	 * dm包列表
	 */
	private List<Map<String,Object>> dms= null;

	/**
	 * 更新的删除元数据(删除目录包括文件和文件夹均可)
	 */
	private List<RemoveItem> removeItems;

	/**
	 * 资源包文件夹列表
	 */
	private Set<String> records = null;
	/**
	 * dm个数
	 */
	private int dmCount = 0;
	/**
	 * 各数据中心的dm个数
	 */
	private Map<String,  Integer> dcsDmCount = new HashMap<>(0);
	/**
	 * 描述
	 */
	private String description;
	/**
	 * 产品信息 产品名称:产品version
	 */
	private Map<String, ProductInfo> productInfo;
	
	/**
	 * SegmentExecutionManager compares this against one fixed vendor value to turn jar hot swap
	 * off.
	 */
	private String isv;
	
	/**
	 * 需要强制更新的配置项
	 */
	private Map<String,Configuration> configurations;
	/**
	 * 补丁版本
	 */
	private String ver;
	
	private boolean standard;

	private boolean isNeedUpgrade;

	private Environment environment ;
	/**
	 * 选中需要更新的数据中心
	 */
	private List<DataCenter> dataCenters ;
	/**
	 * 配置文件路径
	 */
	private String xmlPath;

	/**
	 * 是否独立补丁
	 */
	private boolean sep;

	/**
	 * 是否是整包
	 */
	private boolean fullPatch;

	/**
	 * JAR包版本
	 */
	private String jarVersion;

	/**
	 * dm包版本
	 */
	private String dmVersion;

	/**
	 * 静态资源版本
	 */
	private String rsVersion;
	
	private String appGroup;
	
	private String appIds;
	
	public PatchInfo() {}

	/**
	 * dmZips, when non-empty, must hold "dm_count" as an Integer (a missing key fails on
	 * unboxing), "dc_dms" as data center name to count, and "dms" as the pack list. When dmZips is
	 * null or empty, dmCount stays 0, dcsDmCount stays an empty map and dms stays null. The jar
	 * list is copied, but the data center list and the maps are kept by reference. Unlike the
	 * no-arg constructor, which leaves sep and fullPatch false, this one sets fullPatch true.
	 */
	public PatchInfo(List<Jar> jarZips, Map<String, Object> dmZips, Map<String, Object> staticRs,
			Map<String, ProductInfo> productInfo, String description, String isv, boolean standard, boolean isNeedUpgrade,
			Environment environment, List<DataCenter> dataCenters, String ver) {
		super();
		if(Objects.nonNull(jarZips)) {
			this.jarZips = new ArrayList<>(jarZips) ;
		}
		if(dmZips != null && !dmZips.isEmpty()) {
			this.dmCount = (int) dmZips.get("dm_count");
			// The cast checks only that the value is a Map, so wrong key or value types surface
			// later, when the entries are read.
			this.dcsDmCount = (Map<String, Integer>) dmZips.get("dc_dms");
			this.dms = (List) dmZips.get("dms");
		}
		this.staticRs = staticRs;
		this.productInfo = productInfo;
		this.description = description;
		this.isv = isv;
		this.standard = standard;
		this.isNeedUpgrade = isNeedUpgrade;
		this.environment = environment;
		if(Objects.nonNull(dataCenters)) {
			this.dataCenters = dataCenters;
		}
		this.ver = ver;
		this.sep = false;
		this.fullPatch = true;
	}
	
	/**
	 * Same effect as setAppGroup, but returns this so it can be chained after the constructor.
	 */
	public PatchInfo appGroup(String appGroup) {
		this.appGroup = appGroup;
		return this;
	}
	
	public PatchInfo appIds(String appIds) {
		this.appIds = appIds;
		return this;
	}
	
	public String getAppGroup() {
		return appGroup;
	}
	
	public String getAppIds() {
		return appIds;
	}

	public List<Jar> getJarZips() {
		// Returns a fresh copy, so callers cannot change the stored list through it; setJarZips,
		// by contrast, stores the caller's list as is.
		return Objects.isNull(jarZips) ? null : new ArrayList<>(jarZips);
	}

	public Map<String, Object> getStaticRs() {
		return staticRs;
	}

	public String getDescription() {
		return description;
	}

	public int getDmCount() {
		return dmCount;
	}

	/**
	 * Returns the stored map itself, so changes made by callers show in getUpgradeDc.
	 */
	public Map<String, Integer> getDcsDmCount() {
		return dcsDmCount;
	}
	
	public List<Map<String, Object>> getDms() {
		return Objects.isNull(dms) ? null : new ArrayList<>(dms);
	}

	public Map<String, ProductInfo> getProductInfo() {
		return productInfo;
	}
	
	public String getIsv() {
		return isv;
	}
	
	public boolean isStandard() {
		return standard;
	}
	
	public Environment getEnvironment() {
		return environment;
	}

	public List<DataCenter> getDataCenters() {
		return Objects.isNull(dataCenters) ? null : new ArrayList<>(dataCenters);
	}

	public boolean isNeedUpgrade() {
		return isNeedUpgrade;
	}

	public String getJarVersion() {
		return jarVersion;
	}

	public void setJarVersion(String jarVersion) {
		this.jarVersion = jarVersion;
	}

	public String getDmVersion() {
		return dmVersion;
	}

	public void setDmVersion(String dmVersion) {
		this.dmVersion = dmVersion;
	}

	public String getRsVersion() {
		return rsVersion;
	}

	public void setRsVersion(String rsVersion) {
		this.rsVersion = rsVersion;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getXmlPath() {
		return xmlPath;
	}

	public void setXmlPath(String xmlPath) {
		this.xmlPath = xmlPath;
	}

	public boolean isSep() {
		return sep;
	}

	public void setSep(boolean sep) {
		this.sep = sep;
	}

	public boolean isFullPatch() {
		return fullPatch;
	}

	public void setFullPatch(boolean fullPatch) {
		this.fullPatch = fullPatch;
	}

	/**
	 * Throws NullPointerException if productInfo was never set; returns null when the map is
	 * empty. Which entry counts as first follows the map's own iteration order.
	 */
	public ProductInfo getFirstProductInfo() {
		Optional<ProductInfo> first = productInfo.values().stream().findFirst();
		return first.orElse(null);
	}

	public void setJarZips(List<Jar> jarZips) {
		this.jarZips = jarZips;
	}

	public void setStaticRs(Map<String, Object> staticRs) {
		this.staticRs = staticRs;
	}

	public void setDms(List<Map<String, Object>> dms) {
		this.dms = dms;
	}

	public void setDmCount(int dmCount) {
		this.dmCount = dmCount;
	}

	public void setDcsDmCount(Map<String, Integer> dcsDmCount) {
		this.dcsDmCount = dcsDmCount;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setProductInfo(Map<String, ProductInfo> productInfo) {
		this.productInfo = productInfo;
	}

	public void setIsv(String isv) {
		this.isv = isv;
	}

	public void setStandard(boolean standard) {
		this.standard = standard;
	}

	public void setNeedUpgrade(boolean needUpgrade) {
		isNeedUpgrade = needUpgrade;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public void setDataCenters(List<DataCenter> dataCenters) {
		this.dataCenters = dataCenters;
	}

	public void setAppGroup(String appGroup) {
		this.appGroup = appGroup;
	}

	public void setAppIds(String appIds) {
		this.appIds = appIds;
	}

	/**
	 * 升级数据中心在字符串展示
	 */
	public String getUpgradeDc() {
		// Joins the data center names in dcsDmCount with commas, in map order: keys DC1 and DC2
		// give "DC1,DC2", and an empty map gives "". dcsDmCount must not be null.
		List<String> dcNameList = new ArrayList<>(getDcsDmCount().keySet());
		return String.join(",", dcNameList);
	}

	public List<RemoveItem> getRemoveItems() {
		return removeItems;
	}

	public void setRemoveItems(List<RemoveItem> removeItems) {
		this.removeItems = removeItems;
	}

	public Set<String> getRecords() {
		return records;
	}

	public void setRecords(Set<String> records) {
		this.records = records;
	}

	public Map<String, Configuration> getConfigurations() {
		return configurations;
	}

	public void setConfigurations(Map<String, Configuration> configurations) {
		this.configurations = configurations;
	}

}
