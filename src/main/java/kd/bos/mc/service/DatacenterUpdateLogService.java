/*
 * Reads and updates the per-datacenter upgrade task records in mc_datacenter_update_log. The
 * records are keyed by update id (excutenumber), datacenter id and script name. Lookup methods
 * find failed tasks or check whether a task exists. updateStatus moves only RUNNING or WAITING
 * tasks into a final state, appends a message to each task's log text and saves the batch. The
 * public status methods are thin entry points that choose the target state and whether the given
 * datacenter ids are included or excluded.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.enums.DMStatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.util.Strings;

/**
 * 数据中心升级日志
 * 
 */
public class DatacenterUpdateLogService {

	/**
	 * Loads one record by primary key and appends text to its log field, separated by a carriage
	 * return; an unknown key does nothing.
	 */
	public static void appendLog(long pk, String addedLogContent) {
		DynamicObject updateLog = BusinessDataServiceHelper.loadSingle(pk, "mc_datacenter_update_log");
		if (updateLog != null) {
			String previousLog = updateLog.getString("log");
			updateLog.set("log", previousLog + '\r' + addedLogContent);
			SaveServiceHelper.update(updateLog);
		}
	}

	/**
	 * 查询执行失败的数据中心升级任务，返回的字段有ID,数据中心ID，版本，状态,客户id
	 * @param updateId 升级编号
	 * @return 执行异常的的数据中心升级任务
	 */
	public static DynamicObjectCollection queryFailureDM(long updateId) {
		// The first overload matches failed tasks of every datacenter in the update; this one adds
		// no datacenter filter.
		String select = String.join(",", "id", "datacenterid", "version", "state","userid");
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("excutenumber", "=", updateId));
		qFilters.add(new QFilter("state", "=",  DMStatusEnum.FAILURE.name()));
		qFilters.add(new QFilter("processcode", "=", ProcessCode.DATACNETER_UPDATE.getProcessCode()));
		return QueryServiceHelper.query("mc_datacenter_update_log", select, qFilters.toArray(new QFilter[0]));
	}

	/**
	 * 查询执行失败的数据中心升级任务，返回的字段有ID,数据中心ID，版本，状态,客户id
	 * @param updateId 升级编号
	 * @param datacenterId 数据中心ID
	 * @return 执行异常的的数据中心升级任务
	 */
	public static DynamicObjectCollection queryFailureDM(long updateId, long datacenterId) {
		String select = String.join(",", "id", "datacenterid", "version", "state","userid");
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("datacenterid", "=", datacenterId));
		qFilters.add(new QFilter("excutenumber", "=", updateId));
		qFilters.add(new QFilter("state", "=",  DMStatusEnum.FAILURE.name()));
		qFilters.add(new QFilter("processcode", "=", ProcessCode.DATACNETER_UPDATE.getProcessCode()));
		return QueryServiceHelper.query("mc_datacenter_update_log", select, qFilters.toArray(new QFilter[0]));
	}

	/**
	 * 更新数据中心升级任务状态为已中止
	 * @param updateId 补丁升级编号
	 * @param excludeDataById 要更新的数据中心id（为空则不按数据中心过滤）
	 */
	public static void updateTerminatedStatus(Long updateId, Set<Long> excludeDataById) {
		// Passes true, so a non-empty id set selects only those datacenters; an empty or null set
		// terminates every running or waiting task of the update.
		updateStatus(updateId, excludeDataById, DMStatusEnum.TERMINATED,null, true);
	}

	/**
	 * 更新数据中心升级任务的状态为失败
	 * @param updateId 补丁升级编号
	 * @param msg      失败的信息
	 * @param excludeDataById 数据中心id
	 * @param isIncludeDataById 数据中心是包含还是不包含
	 */
	public static void updateFailureStatus(Long updateId, String msg, Set<Long> excludeDataById, Boolean isIncludeDataById) {
		// A true flag limits the change to the given datacenters, and false applies it to all the
		// others. Either way, an empty set applies no datacenter filter.
		updateStatus(updateId, excludeDataById, DMStatusEnum.FAILURE, msg, isIncludeDataById);
	}

	/**
	 * 更新数据中心升级日志状态（只更新运行中、等待中的任务）
	 * @param updateId          补丁升级编号
	 * @param excludeDataCenterIds 数据中心id
	 * @param updateDmStatusEnum 要更新的目标状态
	 * @param  msg               要记录的信息（为空则记录默认信息）
	 * @param isInclude 数据中心是包含还是不包含
	 */
	private static void updateStatus(Long updateId, Set<Long> excludeDataCenterIds,
			DMStatusEnum updateDmStatusEnum, String msg,  Boolean isInclude) {
		ArrayList<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("excutenumber", "=", updateId));

		// Tasks already in a final state are left untouched, so calling this twice does not
		// overwrite an earlier result.
		String[] status = new String[] { DMStatusEnum.RUNNING.name(), DMStatusEnum.WAITING.name() };
		filters.add(new QFilter("state", "in", status));
		if (CollectionUtils.isNotEmpty(excludeDataCenterIds)) {
			// Example: ids {5}, isInclude false, touches every running or waiting task of the
			// update except datacenter 5's.
			filters.add(new QFilter("datacenterid", isInclude?"in":"not in", excludeDataCenterIds));
		}
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("mc_datacenter_update_log",
                "log,state,starttime,finishtime,progress,datacenterid,excutenumber", filters.toArray(new QFilter[0]));
		if (dynamicObjects.length == 0) {
			return;
		}
		for (DynamicObject dynamicObject : dynamicObjects) {
			dynamicObject.set("state", updateDmStatusEnum.name());
			Date starttime = dynamicObject.getDate("starttime");
			// A task that never started gets no finish time, so elapsed-time reports show it as
			// zero.
			if (!Objects.isNull(starttime)) {
				dynamicObject.set("finishtime", new Date());
			}
			dynamicObject.set("progress", "100");
			String logContent = dynamicObject.getString("log");
			// Makes sure the new message starts on its own line.
			if (!logContent.endsWith("\n")) {
				logContent += "\n";
			}
			// With no message given, the target state's description is written instead.
			logContent += Strings.isEmpty(msg) ? updateDmStatusEnum.getDesc() : msg;
			dynamicObject.set("log", logContent);
		}
		// All the changed records are saved in one call.
		SaveServiceHelper.save(dynamicObjects);
	}

	/**
	 * 判断补丁升级数据中心是否存在补丁
	 * @param updateId  补丁升级编号
	 * @param dcId      数据中心ID
	 * @param scriptName 补丁名
	 * @return 是否存在
	 */
	public static boolean hasDmUpgrade(long updateId, long dcId, String scriptName) {
		// True when any record exists for this update, datacenter and script name, whatever its
		// state.
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("excutenumber", "=", updateId));
		qFilters.add(new QFilter("datacenterid", "=", dcId));
		qFilters.add(new QFilter("scriptname", "=", scriptName));

		return QueryServiceHelper.exists("mc_datacenter_update_log", qFilters.toArray(new QFilter[0]));
	}

}
