/*
 * Handles uploads for clusters with gray upgrade enabled. It marks the context as a gray patch and
 * checks it against gray and version rules.
 */
package kd.bos.mc.upload.implement;

import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.upgrade.validator.GrayPatchValidator;
import kd.bos.mc.upgrade.validator.Validator;
import kd.bos.mc.upgrade.validator.VersionValidator;

public class GrayUpload extends Upload {

    protected GrayUpload(long clusterId, String url) {
        super(clusterId, url, true);
    }

    @Override
    protected void customValidate() {
        String profilePath = CommonUtils.getDirPath(this.tempPatchPath);

        Validator validator = new GrayPatchValidator(this.clusterId, super.patchType, profilePath);
        validator.add(new VersionValidator(this.clusterId, profilePath));
        validator.validate();
    }
}
