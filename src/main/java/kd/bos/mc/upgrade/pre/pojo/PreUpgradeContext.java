/*
 * Serializable state shared by the pre-upgrade steps for one cluster. It holds the environment and
 * its data centers, the patch selection (type, paths, products), and the scan and estimate tasks
 * with their job form infos. Patch info is built lazily on the first read, from the patch type,
 * paths, products, cluster and data centers. Those must therefore be set before getPatchInfo is
 * first called. Changing them afterwards does not rebuild an info that has already been built.
 */
package kd.bos.mc.upgrade.pre.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.DocPathValue;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.schedule.form.JobFormInfo;

public class PreUpgradeContext implements Serializable {
	private static final long serialVersionUID = 6714279604373684004L;
	private Long clusterId;
	private Environment cluster;
	/**
	 * Starts as an empty list rather than null, so patch info built before data centers are set
	 * receives an empty list.
	 */
	private List<DataCenter> dataCenters = new ArrayList<>();
	private PreUpgradeScanTask scanTask;
	private PreUpgradeEstimateTimeTask estimateTimeTask;
	private PatchType patchType;
	private List<String> paths;
	private List<String> products;
	private PatchInfo patchInfo;
	private JobFormInfo scanBigTableTaskInfo;
	private JobFormInfo estimateTimeTaskInfo;

	public PreUpgradeContext() {
	};

	public PreUpgradeContext(Long clusterId) {
		this.clusterId = clusterId;
		// Loads the environment at once, so building a context with an id makes a service call.
		this.cluster = EnvironmentService.getEnvironment(clusterId);
	}

	public Long getClusterId() {
		return clusterId;
	}

	public void setClusterId(Long clusterId) {
		this.clusterId = clusterId;
	}

	public void setCluster(Environment cluster) {
		this.cluster = cluster;
	}

	public Environment getCluster() {
		return cluster;
	}

	/**
	 * Keeps the id and the environment in step. The setCluster(Environment) overload changes only
	 * the environment and leaves the id as it was.
	 */
	public void setCluster(Long clusterId) {
		this.clusterId = clusterId;
		this.cluster = EnvironmentService.getEnvironment(clusterId);
	}

	public List<DataCenter> getDataCenters() {
		return dataCenters;
	}

	public void setDataCenters(List<DataCenter> dataCenters) {
		this.dataCenters = dataCenters;
	}

	public PreUpgradeScanTask getScanTask() {
		return scanTask;
	}

	public void setScanTask(PreUpgradeScanTask scanTask) {
		this.scanTask = scanTask;
	}

	public PreUpgradeEstimateTimeTask getEstimateTimeTask() {
		return estimateTimeTask;
	}

	public void setEstimateTimeTask(PreUpgradeEstimateTimeTask estimateTimeTask) {
		this.estimateTimeTask = estimateTimeTask;
	}

	public PatchType getPatchType() {
		return patchType;
	}

	public void setPatchType(PatchType patchType) {
		this.patchType = patchType;
	}

	public List<String> getPaths() {
		return paths;
	}

	public void setPaths(List<String> paths) {
		this.paths = paths;
	}

	public List<String> getProducts() {
		return products;
	}

	public void setProducts(List<String> products) {
		this.products = products;
	}

	public PatchInfo getPatchInfo() {
		// Builds on the first read. This needs patchType to be set, because the builder reads its
		// code.
		if (Objects.isNull(this.patchInfo)) {
			setPatchInfo(this.patchType, this.paths, this.products);
		}
		return patchInfo;
	}

	public void setPatchInfo(PatchInfo patchInfo) {
		this.patchInfo = patchInfo;
	}

	public void setPatchInfo(PatchType patchType, List<String> paths, List<String> products) {
		// Patch type code 0 builds the info from a patch document. Any other code builds a
		// separate patch info from the type's root sign.
		if (new PatchType(0).getCode() == patchType.getCode()) {
			DocPathValue docPath = null;
			// Only the first path is used. A missing, empty or blank first path falls back to the
			// default patch document.
			if (paths != null && !paths.isEmpty() && !StringUtils.isBlank(paths.get(0)))
				docPath = PatchXmlUtil.loadFileByPath(paths.get(0));
			else
				docPath = PatchXmlUtil.getDefaultPatchDoc();
			// With no document, the step stops with error code 625 instead of building an info.
			if (null == docPath) {
				ErrorCode error = new ErrorCode(String.valueOf(625), ResManager.loadKDString(
						"补丁解析错误，无法使用升级功能。", "ValidateContext_0", "bos-mc-upgrade", new Object[0]));
				throw new KDException(error, new Object[0]);
			}
			String productNumbers = "";
			// Only the first product number is passed on; with no products, an empty string is
			// used.
			if (products != null && !products.isEmpty())
				productNumbers = products.get(0);
			this.patchInfo = UpgradeUtil.getPatchInfo(cluster, this.dataCenters, docPath, productNumbers, new HashMap<>());
		} else {
			// This branch passes the whole product list, unlike the document branch, which passes
			// only the first product.
			this.patchInfo = UpgradeUtil.createSepPatchInfo(products, cluster, this.dataCenters, patchType.getRootSign(), true);
		}
	}

	public JobFormInfo getScanBigTableTaskInfo() {
		return scanBigTableTaskInfo;
	}

	public void setScanBigTableTaskInfo(JobFormInfo scanBigTableTaskInfo) {
		this.scanBigTableTaskInfo = scanBigTableTaskInfo;
	}

	public JobFormInfo getEstimateTimeTaskInfo() {
		return estimateTimeTaskInfo;
	}

	public void setEstimateTimeTaskInfo(JobFormInfo estimateTimeTaskInfo) {
		this.estimateTimeTaskInfo = estimateTimeTaskInfo;
	}

}
