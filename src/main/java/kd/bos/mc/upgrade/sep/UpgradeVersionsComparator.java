/*
 * Checks whether the patch versions about to be installed are lower than the versions already
 * recorded for a cluster's application repository or for each data center. The constructor reads
 * the current versions once and keeps them, and every compare method reads those stored maps
 * together with the product map it was given. The two string methods return a localized message
 * listing each product whose patch version is lower, or an empty string when there is none. The
 * two data-center methods return, per data center id, JSON items holding product, patchVer and
 * dcVer. The Ptc variants compare, per product name, the highest version found across the Ptc
 * lists of all products.
 */
package kd.bos.mc.upgrade.sep;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.upgrade.version.DBVersionFetcher;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.mc.xml.seppkg.ptc.Ptc;
import kd.bos.mc.xml.seppkg.ptc.PtcList;

import org.apache.commons.collections4.CollectionUtils;

public class UpgradeVersionsComparator {
	/**
	 * Current application repository versions of the cluster, looked up by the lowercased product
	 * number.
	 */
	private final Map<String, String> currentAppVersions;
	/**
	 * Versions per data center id, built by merging two sources in getCurrentDcVersions; empty
	 * when no ids were given.
	 */
	private final Map<Long, Map<String, String>> currentDcVersions;
	private final Map<String, ProductInfo> products;

	public UpgradeVersionsComparator(long clusterId, Set<Long> dcIds, Map<String, ProductInfo> products) {
		currentAppVersions = VersionRecordService.getCurrAppVersions(clusterId);
		currentDcVersions = getCurrentDcVersions(dcIds);
		this.products = products;
	}

	/**
	 * A product with no recorded repository version is skipped, so only products already installed
	 * can produce a message.
	 */
	public String compareAppVersion() {
		List<String> messages = new ArrayList<>(products.size());
		for (Map.Entry<String, ProductInfo> entry : products.entrySet()) {
			ProductInfo productInfo = entry.getValue();
			String prodName = productInfo.getNumber().toLowerCase();
			String patchVer = productInfo.getVersion();
			String appVer = currentAppVersions.get(prodName);
			if (StringUtils.isEmpty(appVer)) {
				continue;
			}
			// Only a strictly negative comparison is reported, so equal versions pass; for example
			// patch 5.0.1 against repository 5.0.2 adds a line, while 5.0.2 against 5.0.2 does
			// not.
			if (Tools.compareVersion(patchVer, appVer) < 0) {
				String message = String.format(
						ResManager.loadKDString("产品：%1$s -> 补丁版本：%2$s，应用仓库版本：%3$s",
								"UpgradeVersionsComparator_0", "bos-mc-upgrade", new Object[0]),
						prodName.toUpperCase(), patchVer, appVer);
				messages.add(message);
			}
		}
		if (CollectionUtils.isNotEmpty(messages)) {
			StringBuilder msg = new StringBuilder(
					ResManager.loadKDString("检测到本次升级补丁版本号小于当前应用仓库版本，请重新选择补丁进行升级：\n",
							"UpgradeVersionsComparator_1", "bos-mc-upgrade", new Object[0]));
			// The header comes first, then one line per lower product.
			messages.forEach(x -> msg.append(x).append("\n"));
			return msg.toString();
		}
		return "";
	}

	/**
	 * Same check as compareAppVersion, but against the highest Ptc version per product name
	 * instead of each product's own version.
	 */
	public String comparePtcAppVersion() {
		Map<String, String> ptcVersions = getPtcmContainsPtcVersions();
		if (ptcVersions.isEmpty()) {
			return "";
		}
		List<String> messages = new ArrayList<>(products.size());
		for (Map.Entry<String, String> entry : ptcVersions.entrySet()) {
			String prodName = entry.getKey();
			String patchVer = entry.getValue();
			String appVer = this.currentAppVersions.get(prodName);
			if (StringUtils.isEmpty(appVer)) {
				continue;
			}
			if (Tools.compareVersion(patchVer, appVer) < 0) {
				String message = String.format(
						ResManager.loadKDString("产品：%1$s -> 补丁版本：%2$s，应用仓库版本：%3$s",
								"UpgradeVersionsComparator_0", "bos-mc-upgrade", new Object[0]),
						prodName.toUpperCase(), patchVer, appVer);
				messages.add(message);
			}
		}
		if (CollectionUtils.isNotEmpty(messages)) {
			StringBuilder msg = new StringBuilder(
					ResManager.loadKDString("检测到本次升级的PTCM补丁中所包含PTC补丁版本号小于当前应用仓库版本，请重新选择补丁进行升级：\n",
							"UpgradeVersionsComparator_2", "bos-mc-upgrade", new Object[0]));
			messages.forEach(x -> msg.append(x).append("\n"));
			return msg.toString();
		}
		return "";
	}

	/**
	 * A data center only gets a key in the result once it has at least one lower product, because
	 * computeIfAbsent is reached only then; an empty map means no data center would be downgraded.
	 */
	public Map<Long, List<JSONObject>> compareDcVersion() {
		Map<Long, List<JSONObject>> results = new HashMap<>(this.currentDcVersions.size());
		for (Map.Entry<Long, Map<String, String>> entry : this.currentDcVersions.entrySet()) {
			Long dcId = entry.getKey();
			Map<String, String> dcVersion = entry.getValue();
			if (dcVersion == null || dcVersion.isEmpty()) {
				continue;
			}
			for (Map.Entry<String, ProductInfo> pEntry : this.products.entrySet()) {
				ProductInfo productInfo = pEntry.getValue();
				String prodName = productInfo.getNumber().toLowerCase();
				String patchVer = productInfo.getVersion();
				String dcVer = dcVersion.get(prodName);
				if (StringUtils.isEmpty(dcVer))
					continue;
				if (kd.bos.mc.utils.Tools.compareVersion(patchVer, dcVer) < 0) {
					JSONObject item = new JSONObject();
					item.put("product", prodName.toUpperCase());
					item.put("patchVer", patchVer);
					item.put("dcVer", dcVer);
					List<JSONObject> result = results.computeIfAbsent(dcId,
							k -> new ArrayList<>(this.products.size()));
					result.add(item);
				}
			}
		}
		return results;
	}

	/**
	 * Every data center with versions shares the same results map, which the private overload
	 * fills under that data center's id.
	 */
	public Map<Long, List<JSONObject>> compareDcPtcVersion() {
		Map<Long, List<JSONObject>> results = new HashMap<>(this.currentDcVersions.size());
		for (Map.Entry<Long, Map<String, String>> entry : this.currentDcVersions.entrySet()) {
			Long dcId = entry.getKey();
			Map<String, String> dcVersion = entry.getValue();
			if (dcVersion == null || dcVersion.isEmpty()) {
				continue;
			}
			compareDcPtcVersion(dcVersion, results, dcId);
		}

		return results;
	}

	/**
	 * Builds the union of product names from the VersionRecordService record and from
	 * DBVersionFetcher, preferring the recorded version and falling back to the fetched one when
	 * the recorded one is blank. For example, recorded {a: ""} and fetched {a: "2.0", b: "1.0"}
	 * give {a: "2.0", b: "1.0"}.
	 */
	private Map<Long, Map<String, String>> getCurrentDcVersions(Set<Long> dcIds) {
		// With no ids neither source is queried, and the compare methods then have no data centers
		// to loop over.
		if (dcIds == null || dcIds.isEmpty()) {
			return new HashMap(0);
		}
		Map<Long, Map<String, String>> mcVersions = VersionRecordService.getMapCurrVersions(dcIds);
		Map<Long, Map<String, String>> cosmicVersions = DBVersionFetcher.fetchVersion(dcIds);
		Map<Long, Map<String, String>> dcVersions = new HashMap<>(dcIds.size());
		for (Long dcId : dcIds) {
			Map<String, String> mcVersion = mcVersions.get(dcId);
			Map<String, String> cosmicVersion = cosmicVersions.get(dcId);
			Set<String> mcVerSet = mcVersion.keySet();
			Set<String> prods = new HashSet(mcVerSet);
			prods.addAll(mcVerSet);
			prods.addAll(cosmicVersion.keySet());
			Map<String, String> versions = new HashMap(mcVersion.size());
			for (String prod : prods) {
				String mcVer = mcVersion.get(prod);
				String cosmicVer = cosmicVersion.get(prod);
				if (StringUtils.isBlank(mcVer)) {
					versions.put(prod, cosmicVer);
				} else {
					versions.put(prod, mcVer);
				}
			}
			dcVersions.put(dcId, versions);
		}
		return dcVersions;
	}

	/**
	 * Keeps, per lowercased Ptc name, the highest version across all products: items x 1.2 and x
	 * 1.5 leave x mapped to 1.5. Products without Ptc items add nothing.
	 */
	private Map<String, String> getPtcmContainsPtcVersions() {
		Map<String, String> ptcVersions = new HashMap<>(this.products.size());
		for (Map.Entry<String, ProductInfo> entry : this.products.entrySet()) {
			ProductInfo productInfo = entry.getValue();
			PtcList ptcList = productInfo.getPtcList();
			if (ptcList == null || ptcList.getItems() == null || ptcList.getItems().isEmpty()) {
				continue;
			}
			TreeSet<Ptc> data = ptcList.getItems();
			for (Ptc datum : data) {
				String prodName = datum.getName().toLowerCase();
				String patchVer = datum.getVersion();
				String ver = ptcVersions.get(prodName);
				// A blank stored value means the name is seen for the first time, so its version
				// is taken as is.
				if (StringUtils.isBlank(ver) || kd.bos.mc.utils.Tools.compareVersion(patchVer, ver) > 0) {
					ptcVersions.put(prodName, patchVer);
				}
			}
		}
		return ptcVersions;
	}

	/**
	 * Adds one item under dcId for each Ptc product whose highest version is lower than the data
	 * center's version; names missing from the data center are skipped.
	 */
	private void compareDcPtcVersion(Map<String, String> dcVersion, Map<Long, List<JSONObject>> results, Long dcId) {
		Map<String, String> ptcVersions = getPtcmContainsPtcVersions();
		for (Map.Entry<String, String> entry : ptcVersions.entrySet()) {
			String prodName = entry.getKey();
			String patchVer = entry.getValue();
			String dcVer = dcVersion.get(prodName);
			if (StringUtils.isEmpty(dcVer)) {
				continue;
			}
			if (kd.bos.mc.utils.Tools.compareVersion(patchVer, dcVer) < 0) {
				JSONObject item = new JSONObject();
				item.put("product", prodName.toUpperCase());
				item.put("patchVer", patchVer);
				item.put("dcVer", dcVer);
				List<JSONObject> result = results.computeIfAbsent(dcId, k -> new ArrayList<>(this.products.size()));
				result.add(item);
			}
		}
	}

}
