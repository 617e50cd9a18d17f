/*
 * Serializable record of one upgrade time-estimate task. It holds its key, operator, cluster, bill
 * number, date and the SqlEstimate results. It only carries values, and the pre-upgrade context
 * holds it between steps.
 */
package kd.bos.mc.upgrade.pre.pojo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.mc.sql.tool.scanobject.SqlEstimate;

public class PreUpgradeEstimateTimeTask implements Serializable {
	private static final long serialVersionUID = -1963431102338345659L;
	private Long pkId;
	private Long operatorId;
	private Long clusterId;
	private String billNo;
	private Date date;
	/**
	 * Starts as null, unlike the lists in the scan task, so readers must check it before looping.
	 */
	private List<SqlEstimate> sqlEstimates;

	public Long getPkId() {
		return pkId;
	}

	public void setPkId(Long pkId) {
		this.pkId = pkId;
	}

	public Long getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(Long operatorId) {
		this.operatorId = operatorId;
	}

	public Long getClusterId() {
		return clusterId;
	}

	public void setClusterId(Long clusterId) {
		this.clusterId = clusterId;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public List<SqlEstimate> getSqlEstimates() {
		return sqlEstimates;
	}

	public void setSqlEstimates(List<SqlEstimate> sqlEstimates) {
		this.sqlEstimates = sqlEstimates;
	}

}
