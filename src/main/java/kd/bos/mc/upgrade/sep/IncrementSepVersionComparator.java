/*
 * Merges patch versions into environment versions so that a patch replaces an environment version
 * only when it is higher. mergeVersion works on a copy of the environment map and checks the
 * inherited minimum-dependency version and type maps for each patched product. The constructors
 * only pass their sources to SepVersionComparator.
 */
package kd.bos.mc.upgrade.sep;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.xml.seppkg.KdpkgsV2;

import org.apache.commons.lang3.StringUtils;

/**
 * 版本比较逻辑：【增量】
 * 合并版本时，补丁版本大于环境版本才覆盖环境版本
 *
 */
public class IncrementSepVersionComparator extends SepVersionComparator {
	/**
	 * 集群实体包环境解析
	 */
	public IncrementSepVersionComparator(List<KdpkgsV2> v2List, Map<Long, Map<String, String>> dcVersions) {
		super(v2List, dcVersions);
	}

	/**
	 * 用户传入的组件版本环境解析
	 */
	public IncrementSepVersionComparator(Map<String, ProductInfo> productInfoes, Map<Long, Map<String, String>> dcVersions) {
		super(productInfoes, dcVersions);

	}

	public IncrementSepVersionComparator(JSONObject productInfo, Map<Long, Map<String, String>> dcVersions) {
		super(productInfo, dcVersions);
	}

	public IncrementSepVersionComparator(List<KdpkgsV2> v2List, List<DataCenter> dataCenters) {
		super(v2List, dataCenters);
	}

	/**
	 * 增量的合并逻辑要排除无依赖版本以及类型为 v 和 r 的包
	 *
	 */
	@Override
	protected Map<String, String> mergeVersion(Map<String, String> dcVersions, Map<String, String> patchVersions) {
		// 当前对比条件： 补丁版本 要大于 环境版本
		Map<String, String> res = new HashMap<>(dcVersions);

		for (Map.Entry<String, String> entry : patchVersions.entrySet()) {
			String prodName = entry.getKey();

			// V r 类型包不做对比
			String dependVer = sepMiniDependVersion.get(prodName);
			String dependType = sepMiniDependType.get(prodName);
			// A patch for a product with no minimum dependency version, or whose dependency type
			// is v or r in any case, leaves the result untouched, even when the environment has no
			// version for that product.
			if (StringUtils.isBlank(dependVer)) {
				continue;
			}
			if (StringUtils.equalsIgnoreCase(dependType, "v") || StringUtils.equalsIgnoreCase(dependType, "r")) {
				continue;
			}

			String patchVer = entry.getValue();
			// 环境中没有该组件版本时直接取补丁版本
			String dcVer = dcVersions.get(prodName);
			if (StringUtils.isEmpty(dcVer)) {
				res.put(prodName, patchVer);
				continue;
			}

			// 判断最新的版本是否大于环境版本
			int com = Tools.compareVersion(patchVer, dcVer);
			// For example, dcVer 1.2 and patchVer 1.3 give a positive result, so 1.3 is stored;
			// patchVer 1.1 keeps 1.2.
			if (com > 0) {
				res.put(prodName, patchVer);
			}
		}

		return res;
	}
}
