/*
 * Serializable record of one big-table scan task. It holds its key, operator, cluster, bill
 * number, date, the ids of the data centers scanned and the BigTable entries found. It only
 * carries values, and the pre-upgrade context holds it between steps.
 */
package kd.bos.mc.upgrade.pre.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.mc.sql.tool.scanobject.BigTable;

public class PreUpgradeScanTask implements Serializable {
	private static final long serialVersionUID = -1963431102338345659L;
	private Long pkId;
	private Long operatorId;
	private Long clusterId;
	private String billNo;
	private Date date;
	/**
	 * Both lists start empty, so callers can add to them without a null check. The setters replace
	 * them with whatever list is given, null included.
	 */
	private List<Long> dcIds = new ArrayList<>();
	private List<BigTable> scanResults = new ArrayList<>();

	public void setPkId(Long pkId) {
		this.pkId = pkId;
	}

	public Long getPkId() {
		return pkId;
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

	public List<Long> getDcIds() {
		return dcIds;
	}

	public void setDcIds(List<Long> dcIds) {
		this.dcIds = dcIds;
	}

	public List<BigTable> getScanResults() {
		return scanResults;
	}

	public void setScanResults(List<BigTable> scanResults) {
		this.scanResults = scanResults;
	}

}
