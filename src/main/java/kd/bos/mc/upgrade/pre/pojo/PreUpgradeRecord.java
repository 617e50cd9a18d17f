package kd.bos.mc.upgrade.pre.pojo;

import java.util.Date;

/**
 * One row of the pre-upgrade operation record (t_mc_pre_record): a scan (operate type "0") or an
 * estimate (operate type "1") task, with its bill number, time, operator and cluster.
 */
public class PreUpgradeRecord {

	private final Long pkId;
	private String billNo;
	private String operateType;
	private Date operateDate;
	private Long operatorId;
	private Long clusterId;

	public PreUpgradeRecord(Long pkId) {
		this.pkId = pkId;
	}

	public Long getPkId() {
		return pkId;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public Date getOperateDate() {
		return operateDate;
	}

	public void setOperateDate(Date operateDate) {
		this.operateDate = operateDate;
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
}
