/*
 * Base for pre-upgrade steps that run a scan task. It routes the "export" and "scan" operations to
 * their checks and their actions. Each check reads a status string from the caller's conditions
 * map, under the key the subclass gives through getStatusConditionKey. Checks only mark the result
 * as failed. Running a scan calls the subclass's scan and then addRecord inside one new
 * transaction.
 */
package kd.bos.mc.upgrade.pre.impl;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeContext;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeResult;

public abstract class UpgradeScanStep extends AbstractPreUpgrade {

	protected UpgradeScanStep(PreUpgradeContext context) {
		super(context);
	}

	@Override
	public final PreUpgradeResult validateOther(String op, Map<String, Object> conditions) {
		PreUpgradeResult result = new PreUpgradeResult(op);
		// Any other op leaves the new result untouched, so it passes.
		switch (op) {
		case "export":
			validateExport(result, conditions);
			break;
		case "scan":
			validateScan(result, conditions);
			break;
		default:
			break;
		}

		return result;
	}

	@Override
	public PreUpgradeResult validateNext(Map<String, Object> conditions) {
		PreUpgradeResult result = super.validateNext(conditions);
		String message = ResManager.loadKDString("扫描任务还未完成，无法进入下一步。", "UpgradeScanStep_1", "bos-mc-upgrade");
		// Status "C" is the only value that lets the user go on to the next step. This check is
		// added on top of whatever the parent validation already found.
		validateStatus(result, isNotFinish(conditions), message);

		return result;
	}

	@Override
	public void executeOther(String op) {
		switch (op) {
		case "export":
			export();
			break;
		case "scan":
			executeScan();
			break;
		default:
			break;
		}
	}

	public void validateExport(PreUpgradeResult result, Map<String, Object> conditions) {
		String message = ResManager.loadKDString("扫描任务还未完成，无法导出结果。", "UpgradeScanStep_2", "bos-mc-upgrade");
		validateStatus(result, isNotFinish(conditions), message);
	}

	public void validateScan(PreUpgradeResult result, Map<String, Object> conditions) {
		String message = ResManager.loadKDString("扫描任务还未完成，无法再次扫描。", "UpgradeScanStep_0", "bos-mc-upgrade");
		// Only status "B" blocks a rescan, so a scan that has finished or never run can be started
		// again.
		validateStatus(result, isRunning(conditions), message);
	}

	public void export() {

	}

	public abstract void scan();

	public abstract void addRecord();

	public abstract String getStatusConditionKey();

	/**
	 * This only ever marks failure. A true condition replaces the message, so when several checks
	 * fail, the last one's message is kept.
	 */
	private void validateStatus(PreUpgradeResult result, boolean condition, String message) {
		if (condition) {
			result.setSuccess(false);
			result.setMessage(message);
		}
	}

	private boolean isNotFinish(Map<String, Object> conditions) {
		return !StringUtils.equals(getStatus(conditions), "C");
	}

	private boolean isRunning(Map<String, Object> conditions) {
		return StringUtils.equals(getStatus(conditions), "B");
	}

	private String getStatus(Map<String, Object> conditions) {
		String key = getStatusConditionKey();
		// A missing key gives the string "null", which is not "C", so the task counts as
		// unfinished.
		return String.valueOf(conditions.get(key));
	}

	private void executeScan() {
		// scan and addRecord share one new transaction, so a failure in either rolls back both.
		// The exception is rethrown after the rollback is marked, so the caller still sees it.
		try (TXHandle handle = TX.requiresNew()) {
			try {
				scan();
				addRecord();
			} catch (Exception e) {
				handle.markRollback();
				throw e;
			}
		}
	}

}
