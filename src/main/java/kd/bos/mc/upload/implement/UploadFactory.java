/*
 * Chooses the upload for a cluster from its gray upgrade setting; the form that takes only a URL
 * returns an ApiUpload for this environment.
 */
package kd.bos.mc.upload.implement;

import kd.bos.mc.upgrade.gray.GrayAppUtils;

public class UploadFactory {

    public static Upload get(long clusterId, String url) {
        return GrayAppUtils.enableGrayUpgrade(clusterId) ? new GrayUpload(clusterId, url) : new DefaultUpload(clusterId, url);
    }

    public static ApiUpload get(String url) {
        return new ApiUpload(url);
    }

}
