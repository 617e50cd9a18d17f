package kd.bos.mc.upgrade.pojo;

/**
 * What polling one data center's asynchronous gray operation needs: the cluster's service URL,
 * the data center's tenant alias, id and access token, the app group and the remote task id.
 */
public class GrayResultPollingParam {

    private final String mserviceUrl;
    private final String tenantAlias;
    private final String dcId;
    private final String accessToken;
    private final String appGroup;
    private String taskId;
    private String logId;

    public GrayResultPollingParam(String mserviceUrl, String tenantAlias, String dcId, String accessToken,
                                  String appGroup) {
        this.mserviceUrl = mserviceUrl;
        this.tenantAlias = tenantAlias;
        this.dcId = dcId;
        this.accessToken = accessToken;
        this.appGroup = appGroup;
    }

    public String getMserviceUrl() {
        return mserviceUrl;
    }

    public String getTenantAlias() {
        return tenantAlias;
    }

    public String getDcId() {
        return dcId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getLogId() {
        return logId;
    }
}
