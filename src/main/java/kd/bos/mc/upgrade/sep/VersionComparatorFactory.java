/*
 * Picks which SepVersionComparator to build from two flags fixed at construction, with one
 * overload for each kind of input: package list, product map, JSON product info, or data-center
 * list. The increment flag is checked first, so it wins when both flags are true; when neither is
 * set, the base SepVersionComparator is returned.
 */
package kd.bos.mc.upgrade.sep;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.xml.seppkg.KdpkgsV2;

public class VersionComparatorFactory {
	private final boolean isIncrement;
	private final boolean isExclusive;

	public VersionComparatorFactory(boolean isIncrement, boolean isExclusive) {
		this.isIncrement = isIncrement;
		this.isExclusive = isExclusive;
	}

	public SepVersionComparator getComparator(List<KdpkgsV2> v2List, Map<Long, Map<String, String>> dcVersions) {
		// Checked before isExclusive, so an increment upgrade never gets the exclusive comparator.
		if (this.isIncrement) {
			return new IncrementSepVersionComparator(v2List, dcVersions);
		}
		if (this.isExclusive) {
			return new ExclusiveSepVersionComparator(v2List, dcVersions);
		}
		return new SepVersionComparator(v2List, dcVersions);
	}

	public SepVersionComparator getComparator(Map<String, ProductInfo> productInfoes,
			Map<Long, Map<String, String>> dcVersions) {
		if (this.isIncrement) {
			return new IncrementSepVersionComparator(productInfoes, dcVersions);
		}
		if (this.isExclusive) {
			return new ExclusiveSepVersionComparator(productInfoes, dcVersions);
		}
		return new SepVersionComparator(productInfoes, dcVersions);
	}

	public SepVersionComparator getComparator(JSONObject productInfo, Map<Long, Map<String, String>> dcVersions) {
		if (this.isIncrement) {
			return new IncrementSepVersionComparator(productInfo, dcVersions);
		}
		if (this.isExclusive) {
			return new ExclusiveSepVersionComparator(productInfo, dcVersions);
		}
		return new SepVersionComparator(productInfo, dcVersions);
	}

	/**
	 * Takes DataCenter objects rather than a prebuilt version map; the flag order is the same as
	 * in the other overloads.
	 */
	public SepVersionComparator getComparator(List<KdpkgsV2> v2List, List<DataCenter> dataCenters) {
		if (this.isIncrement) {
			return new IncrementSepVersionComparator(v2List, dataCenters);
		}
		if (this.isExclusive) {
			return new ExclusiveSepVersionComparator(v2List, dataCenters);
		}
		return new SepVersionComparator(v2List, dataCenters);
	}
}
