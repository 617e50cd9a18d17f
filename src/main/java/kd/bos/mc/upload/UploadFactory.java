/*
 * Picks the upload info for an environment: the management center's own id gets SelfUploadInfo,
 * and any other id gets DefaultUploadInfo.
 */
package kd.bos.mc.upload;

import kd.bos.mc.Constants;

/**
 * 按环境取上传信息：管理中心自身环境用自身配置，其余环境用环境配置
 */
public class UploadFactory {

    private UploadFactory() {
    }

    public static UploadInfo get(long envId) {
        if (Long.valueOf(envId).equals(Constants.MC_SELF_ENV_ID)) {
            return new SelfUploadInfo("");
        }
        return new DefaultUploadInfo(envId);
    }
}
