package kd.bos.mc.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.log.UpgradeLoggerHelper;
import kd.bos.mc.upgrade.ConfigUtils;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.xml.conf.Config4Insert;
import kd.bos.mc.xml.conf.ConfigDetails;
import kd.bos.mc.xml.conf.ConfigItem;
import kd.bos.mc.xml.conf.ConfigList;
import kd.bos.mc.xml.conf.ConfigNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 配置项更新类<br>
 * 分析配置项更新文件列表，跳过已执行的文件
 */
public class ConfigUpdater {

	/**
	 * Written into each upgrade record, so every file executed in one run carries the same upgrade
	 * id.
	 */
	private long updateId;
	private boolean win;
	private String version;
	private ConfigList configList;
	private String configRootPath;
	private UpgradeLoggerHelper loggerHelper;
	private Map<String, Map<String, String>> currentNodeMap;
	/**
	 * Leaf rows wait here until a batch save; parent nodes are saved at once instead, since later
	 * paths need their ids.
	 */
	private List<DynamicObject> saveList = new ArrayList<>();
	/**
	 * Counts every leaf row queued across all files in this run, not per file.
	 */
	private int executedCount = 0;

	private static final String CONFIG_ROOT_DIR = "conf";
	private static final String CONFIG_ROOT_XML = CONFIG_ROOT_DIR + ".xml";

	public ConfigUpdater(long envId, long updateId, String version) {
		this.updateId = updateId;
		this.version = version;
		this.loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.COMMON_CONF_UPDATE);
		initialize();
	}

	public ConfigList getConfigList() {
		return configList;
	}

	private void initialize() {
		String patchRootPath = ConfigUtils.getHttpRootPath();
		// The separator follows the root path, e.g. root "/data/http" gives
		// "/data/http/mc-self-upgrade/conf/".
		win = Tools.isWindowsLoaclPath(patchRootPath);
		String fileSeparator = win ? "\\" : "/";
		configRootPath = patchRootPath + fileSeparator + "mc-self-upgrade" + fileSeparator + CONFIG_ROOT_DIR
				+ fileSeparator;
		this.configList = PatchXmlUtil.parseXml(win, configRootPath, CONFIG_ROOT_XML, ConfigList.class);
		// Loaded once per instance; getParentId keeps it current as it creates nodes, so later
		// items reuse those nodes.
		this.currentNodeMap = getCurrentMap();
	}

	/**
	 * 执行配置项更新文件，任一文件执行失败时中止并返回false
	 * 
	 * @return boolean
	 **/
	public boolean run() {
		// No readable conf.xml counts as nothing to update, not as a failure.
		if (Objects.isNull(this.configList)) {
			return true;
		}
		List<String> files = configList.getFiles();
		loggerHelper
				.info(String.format(ResManager.loadKDString("当前可执行更新文件数：%s", "ConfigUpdater_0",
						"bos-mc-upgrade", new Object[0]), files.size()));
		if (files.isEmpty()) {
			return true;
		}
		for (String file : files) {
			// Skipping goes by file name alone, whatever the version or upgrade id in the stored
			// record.
			if (executed(file)) {
				loggerHelper.info(String.format(ResManager.loadKDString("文件[%s]已执行，不再重复执行！", "ConfigUpdater_1",
						"bos-mc-upgrade", new Object[0]), file));
				continue;
			}
			loggerHelper.info(String.format(ResManager.loadKDString("文件[%s]开始执行...", "ConfigUpdater_2",
					"bos-mc-upgrade", new Object[0]), file));
			try {
				executeFile(file);
				// The record is written only after the file succeeds, so a failed file runs again
				// next time.
				saveUpgradeRecord(file);
			} catch (Exception e) {
				loggerHelper.info(String.format(ResManager.loadKDString("文件[%1$s]执行失败：%2$s", "ConfigUpdater_3",
						"bos-mc-upgrade", new Object[0]), file, e.getMessage()));
				// Stops at the first failing file; earlier files keep their records, and parent
				// nodes created before the failure stay saved.
				return false;
			}
		}
		loggerHelper.info(String.format(
				ResManager.loadKDString("所有配置项更新文件执行完成，处理配置项：%s。", "ConfigUpdater_4",
						"bos-mc-upgrade", new Object[0]),
				executedCount));
		return true;
	}

	/**
	 * 保存配置项更新记录
	 * 
	 * @param file 配置项更新文件名
	 */
	private void saveUpgradeRecord(String file) {
		DynamicObject data = BusinessDataServiceHelper.newDynamicObject("mc_upgrade_config_record");
		data.set("upgradeid", this.updateId);
		data.set("upgradeversion", this.version);
		data.set("exectime", System.currentTimeMillis());
		data.set("filename", file);
		SaveServiceHelper.save(new DynamicObject[] { data });
	}

	/**
	 * 执行配置项更新文件
	 * 
	 * @param filename 文件名
	 * @throws Exception 执行失败时抛出异常
	 */
	private void executeFile(String filename) throws Exception {
		ConfigDetails configDetails = PatchXmlUtil.parseXml(win, configRootPath, filename, ConfigDetails.class);
		if (Objects.isNull(configDetails)) {
			String url = configRootPath + filename;
			throw new Exception(String.format(ResManager.loadKDString("读取失败，详情请查看日志。url：%s", "ConfigUpdater_5",
					"bos-mc-upgrade", new Object[0]), url));
		}
		Config4Insert insertList = configDetails.getConfig4Insert();
		if (Objects.isNull(insertList)) {
			throw new Exception(
					ResManager.loadKDString("无可供插入的配置项信息，请检查更新文件", "ConfigUpdater_6", "bos-mc-upgrade", new Object[0]));
		}
		List<ConfigItem> insertItems = getConfigItems(insertList);
		loggerHelper.info(String.format(ResManager.loadKDString("从文件中提取待更新配置项：%s", "ConfigUpdater_7",
				"bos-mc-upgrade", new Object[0]), insertItems.size()));
		for (ConfigItem item : insertItems) {
			String key = item.getKey();
			String path = item.getPath();
			// Items with no path are skipped and the file still counts as executed.
			if (StringUtils.isEmpty(path)) {
				loggerHelper.warn(String.format(ResManager.loadKDString("配置项“%s”未指定路径，已跳过执行。", "ConfigUpdater_8",
						"bos-mc-upgrade", new Object[0]), key));
				continue;
			}
			String parentId = getParentId(path);
			if (StringUtils.isEmpty(parentId)) {
				loggerHelper.warn(String.format(ResManager.loadKDString("配置项“%s”无法获取路径信息，已跳过执行。", "ConfigUpdater_9",
						"bos-mc-upgrade", new Object[0]), key));
				continue;
			}
			// A leaf with the same key anywhere in the tree blocks the insert, whatever its path.
			String existParentNumber = getExistParentNumber(key);
			if (StringUtils.isNotEmpty(existParentNumber)) {
				loggerHelper.warn(String.format(ResManager.loadKDString("配置项[%1$s]已存在于节点[%2$s]下，跳过执行",
						"ConfigUpdater_10", "bos-mc-upgrade", new Object[0]), key, existParentNumber));
				continue;
			}
			loggerHelper.info(String.format(ResManager.loadKDString("插入配置项[%1$s]，路径[%2$s]", "ConfigUpdater_11",
					"bos-mc-upgrade", new Object[0]), key, path));
			setSaveList(item, parentId);
		}
		SaveServiceHelper.save(this.saveList.toArray(new DynamicObject[0]));
		this.saveList.clear();
	}

	/**
	 * 从更新文件获取配置项详情
	 * 
	 * @param insertList 新增配置项配置节点
	 * @return List
	 * @throws Exception 解析异常时抛出异常
	 */
	private List<ConfigItem> getConfigItems(Config4Insert insertList) throws Exception {
		List<ConfigItem> configItems = new ArrayList<>(16);
		List<ConfigNode> nodes = insertList.getNodes();
		// An update file with no nodes fails the whole run.
		if (Objects.isNull(nodes) || nodes.isEmpty()) {
			throw new Exception(
					ResManager.loadKDString("无可操作的配置项节点，请检查更新文件", "ConfigUpdater_12", "bos-mc-upgrade", new Object[0]));
		}
		for (ConfigNode node : nodes) {
			String path = node.getPath();
			List<ConfigItem> items = node.getItems();
			for (ConfigItem item : items) {
				// The node's path overwrites any path the item had, so all items of a node share
				// one parent.
				item.setPath(path);
			}
			configItems.addAll(items);
		}
		return configItems;
	}

	/**
	 * 判断配置项升级文件是否已执行
	 * 
	 * @param file 配置项升级文件名
	 * @return boolean
	 */
	private static boolean executed(String file) {
		return QueryServiceHelper.exists("mc_upgrade_config_record", new QFilter[] { new QFilter("filename", "=", file) });
	}

	/**
	 * 判断上层节点是否已存在目标配置项
	 * 
	 * @param key 配置项编码
	 * @return String 已存在返回上层配置项编码，否则返回空字符串
	 */
	private static String getExistParentNumber(String key) {
		// 根据当前配置编码查询上层节点信息
		DynamicObject data = QueryServiceHelper.queryOne("common_conf_entity", "parent",
				new QFilter[] { new QFilter("number", "=", key), new QFilter("isleaf", "=", "1") });
		if (Objects.isNull(data)) {
			return StringUtils.getEmpty();
		}

		String parent = data.getString("parent");
		if ("root_id".equals(parent)) {
			return parent;
		}
		data = QueryServiceHelper.queryOne("common_conf_entity", "number",
				new QFilter[] { new QFilter("id", "=", Long.parseLong(parent)) });
		if (Objects.isNull(data)) {
			return StringUtils.getEmpty();
		}
		return data.getString("number");
	}

	/**
	 * 根据以"/"分隔的节点编码路径获取父节点id，路径中不存在的节点会被创建
	 * 
	 * @param path 上级节点编码路径（不含最后一节：配置项编码）
	 * @return String
	 */
	private String getParentId(String path) {
		// Empty segments are dropped, e.g. "/a//b/" gives ["a", "b"]; an empty list returns
		// "root_id".
		String[] paths = path.split("/");
		List<String> numbers = new ArrayList<>(paths.length);
		for (String s : paths) {
			if (!StringUtils.isEmpty(s)) {
				numbers.add(s);
			}
		}
		// 固定跟节点ID
		return getParentId("root_id", numbers, 0);
	}

	/**
	 * 遍历查询各节点的最后存活节点
	 * 
	 * @param parentId 最后存活节点ID
	 * @param numbers  节点编码列表
	 * @param idx      索引值
	 * @return String
	 */
	private String getParentId(String parentId, List<String> numbers, int idx) {
		// All segments resolved; parentId is the direct parent for the new leaf.
		if (idx >= numbers.size()) {
			return parentId;
		}

		Map<String, String> nodeMap = this.currentNodeMap.get(parentId);
		// A node with no known non-leaf children starts an empty child map; the remaining
		// segments are created below it.
		if (Objects.isNull(nodeMap)) {
			nodeMap = new HashMap<>();
		}

		// 遍历节点编码
		String parentNode = numbers.get(idx);
		String nextParentId = nodeMap.get(parentNode);
		if (StringUtils.isEmpty(nextParentId)) {
			loggerHelper.info(String.format(ResManager.loadKDString("创建父节点[%s]...", "ConfigUpdater_13",
					"bos-mc-upgrade", new Object[0]), parentNode));
			nextParentId = saveParent(parentNode, parentId);
			// The new node is registered under its parent and given its own empty child map, so
			// deeper segments and later items go through it.
			nodeMap.put(parentNode, nextParentId);
			this.currentNodeMap.put(parentId, nodeMap);
			this.currentNodeMap.put(nextParentId, new HashMap<>());
		}
		++idx;
		return getParentId(nextParentId, numbers, idx);
	}

	/**
	 * 新增父节点
	 * 
	 * @param number   节点编码
	 * @param parentId 父节点ID
	 * @return String
	 */
	private static String saveParent(String number, String parentId) {
		DynamicObject data = newCommonConfData();
		data.set("number", number);
		data.set("name", number);
		data.set("value", StringUtils.getEmpty());
		data.set("parent", parentId);
		data.set("isleaf", "0");
		data.set("isencrypt", "0");
		SaveServiceHelper.save(new DynamicObject[] { data });
		return String.valueOf(data.getPkValue());
	}

	/**
	 * 设置待保存数据
	 * 
	 * @param item     配置项
	 * @param parentId 父节点ID
	 */
	private void setSaveList(ConfigItem item, String parentId) {
		String value = item.getValue();
		boolean sensitive = item.isSensitive();
		// Values already marked as cipher are stored as given; only sensitive plain values are
		// encoded.
		if (sensitive && !item.isCipher()) {
			value = Encrypters.encode(value);
		}
		DynamicObject data = newCommonConfData();
		data.set("number", item.getKey());
		data.set("name", item.getKey());
		data.set("value", value);
		data.set("parent", parentId);
		data.set("isleaf", "1");
		data.set("isencrypt", sensitive);
		this.saveList.add(data);
		executedCount++;
	}

	/**
	 * 构建数据对象
	 * 
	 * @return DynamicObject
	 */
	private static DynamicObject newCommonConfData() {
		long now = System.currentTimeMillis();
		DynamicObject data = BusinessDataServiceHelper.newDynamicObject("common_conf_entity");
		data.set("mcuse", "0");
		data.set("inheritnature", "0");
		data.set("enable", "1");
		data.set("status", "C");
		data.set("createtime", now);
		data.set("modifytime", now);
		return data;
	}

	/**
	 * 返回以父节点ID为key，{节点编码，节点ID}为value数据
	 * 
	 * @return Map Map<String, Map<String, String>>
	 */
	private static Map<String, Map<String, String>> getCurrentMap() {
		// Only non-leaf nodes are loaded: these are the only possible parents.
		DynamicObjectCollection nodes = QueryServiceHelper.query("common_conf_entity", "id,number,parent",
				new QFilter[] { new QFilter("isleaf", "=", "0") });
		Map<String, Map<String, String>> childrenMap = new HashMap<>();
		if (nodes.isEmpty()) {
			return childrenMap;
		}
		for (DynamicObject node : nodes) {
			String parent = node.getString("parent");
			Map<String, String> children = childrenMap.get(parent);
			if (Objects.isNull(children)) {
				children = new HashMap<>();
				childrenMap.put(parent, children);
			}
			// Two nodes with the same number under one parent keep only the last id read.
			children.put(node.getString("number"), node.getString("id"));
		}
		return childrenMap;
	}

}
