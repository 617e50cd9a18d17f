/*
 * Immutable description of one cloud-operations call: URL, method flag, headers and the cname,
 * pid, region, operation and cluster name of an environment. Every field is set once in the
 * constructor, and the class has no other logic.
 */
package kd.bos.mc.upgrade;

import org.apache.http.Header;

/**
 * One cloud-operations API call of an environment: its full URL, method, credential headers and
 * the cluster coordinates (cname, pid, region) that go into its parameters.
 */
public class KdCloudOperationInfo {

    private final String url;
    /**
     * True when the call is sent as POST.
     */
    private final boolean post;
    /**
     * The array is stored and returned by reference, so changes made to it after construction show
     * through getHeaders.
     */
    private final Header[] headers;
    private final String cname;
    private final String pid;
    private final String region;
    private final String operation;
    private final String clusterName;

    /**
     * No argument is checked or copied.
     */
    public KdCloudOperationInfo(String url, boolean post, Header[] headers, String cname, String pid, String region,
                                String operation, String clusterName) {
        this.url = url;
        this.post = post;
        this.headers = headers;
        this.cname = cname;
        this.pid = pid;
        this.region = region;
        this.operation = operation;
        this.clusterName = clusterName;
    }

    public String getUrl() {
        return url;
    }

    public boolean isPost() {
        return post;
    }

    public Header[] getHeaders() {
        return headers;
    }

    public String getCname() {
        return cname;
    }

    public String getPid() {
        return pid;
    }

    public String getRegion() {
        return region;
    }

    public String getClusterName() {
        return clusterName;
    }
}
