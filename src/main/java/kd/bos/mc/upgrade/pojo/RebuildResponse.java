/*
 * Result that AfterDCPoll returns for each data center: a status code, a message and, on
 * non-success results, the data center name.
 */
package kd.bos.mc.upgrade.pojo;

public class RebuildResponse {

    private String status;

    private String msg;

    // 数据中心名称，用于收集各数据中心的结果信息
    private String dcName;

    public RebuildResponse(String status, String msg) {
        this.status = status;
        this.msg = msg;
    }

    public RebuildResponse(String dcName, String status, String msg) {
        this.dcName = dcName;
        this.status = status;
        this.msg = msg;
    }

    public String getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public String getDcName() {
        return dcName;
    }

    /**
     * Lets a caller add the name later, for example to a success response built without it.
     */
    public void setDcName(String dcName) {
        this.dcName = dcName;
    }
}
