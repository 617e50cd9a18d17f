/*
 * Reports each product whose version falls below the minimum version that its package depends on.
 * The constructors only pass their sources on to SepVersionComparator. doCompare walks the
 * inherited minimum-dependency map against a version map that has already been merged.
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
 * 版本比较逻辑：【独占】
 * 组件版本，要求大于等于 依赖的最小版本。
 *
 */
public class ExclusiveSepVersionComparator extends SepVersionComparator {
	/**
	 * 集群实体包环境解析
	 */
	public ExclusiveSepVersionComparator(List<KdpkgsV2> v2List, Map<Long, Map<String, String>> dcVersions) {
		super(v2List, dcVersions);
	}

	/**
	 * 用户传入的组件版本环境解析
	 */
	public ExclusiveSepVersionComparator(Map<String, ProductInfo> productInfoes, Map<Long, Map<String, String>> dcVersions) {
		super(productInfoes, dcVersions);

	}

	public ExclusiveSepVersionComparator(JSONObject productInfo, Map<Long, Map<String, String>> dcVersions) {
		super(productInfo, dcVersions);
	}

	public ExclusiveSepVersionComparator(List<KdpkgsV2> v2List, List<DataCenter> dataCenters) {
		super(v2List, dataCenters);
	}

	/**
	 * 找出不满足最小依赖版本的组件
	 *
	 */
	@Override
	public Map<String, String> doCompare(Map<String, String> mergeDCVersions) {
		// mergeDCVersions = dcVersions + patchVersions
		Map<String, String> misMatchVer = new HashMap<>();
		for (Map.Entry<String, String> entry : sepMiniDependVersion.entrySet()) {
			String prod = entry.getKey();
			String dependVer = entry.getValue();
			// dc 最新环境版本
			String dcVer = mergeDCVersions.get(prod);
			// 主框架的对比条件
			if ("cosmic_mc".equalsIgnoreCase(prod)) {
				if (Tools.compareVersion(mcVersion, dependVer) < 0) {
					misMatchVer.put(prod, dependVer);
				}
				continue;
			}
			// 组件对比条件：
			// 1.版本不存在
			// 2.当前版本小于依赖版本
			if (StringUtils.isEmpty(dcVer) || Tools.compareVersion(dcVer, dependVer) < 0) {
				misMatchVer.put(prod, dependVer);
			}
		}
		return misMatchVer;
	}
}
