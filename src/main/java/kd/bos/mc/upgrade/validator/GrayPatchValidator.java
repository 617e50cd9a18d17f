/*
 * Validates a gray-release patch. The descriptor is either parsed from kdpkgs.xml in a profile
 * directory at construction or passed in already parsed. doValidate then rejects patch types that
 * do not support gray release and runs the descriptor through two further checks.
 */
package kd.bos.mc.upgrade.validator;

import java.io.FileNotFoundException;

import javax.xml.bind.JAXBException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.upgrade.gray.GrayPatchXmlUtil;
import kd.bos.mc.upload.PatchType;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.xml.pkg.Kdpkgs;

import org.slf4j.Logger;

/**
 * 灰度补丁校验
 */
public class GrayPatchValidator extends Validator {
    private static final Logger LOGGER = LoggerBuilder.getLogger(GrayPatchValidator.class);

    private PatchType patchType;

    private String profilePath;

    private Kdpkgs kdpkgs;

    public GrayPatchValidator(long envId, PatchType patchType, String profilePath) {
        this.patchType = patchType;
        this.profilePath = profilePath;
        // Parsing happens here, so a bad descriptor fails at construction, before doValidate can
        // run.
        this.init();
    }

    public GrayPatchValidator(long envId, Kdpkgs kdpkgs) {
        this.kdpkgs = kdpkgs;
    }

    private void init() {
        try {
            // The profile path is joined to the file name directly, so the path must end with a
            // separator.
            this.kdpkgs = (Kdpkgs) JaxbUtils.xml2Bean(profilePath + "kdpkgs.xml", Kdpkgs.class);
        } catch (JAXBException | FileNotFoundException e) {
            LOGGER.error(ResManager.loadKDString("解析补丁描述文件异常，",
                    "GrayPatchValidator_0", "bos-mc-upgrade", new Object[0]), e);
            // A parse failure is logged first, then raised as a KDException with error code 101.
            ErrorCode errorCode = new ErrorCode(String.valueOf(101),
                    ResManager.loadKDString("解析补丁描述文件异常，请检查灰度补丁格式是否正确",
                            "GrayPatchValidator_1", "bos-mc-upgrade", new Object[0]));
            throw new KDException(errorCode, new Object[0]);
        }
    }

    /**
     * 灰度补丁校验
     */
    @Override
    public void doValidate() {
        // A null patch type, as set by the Kdpkgs constructor, skips the type check.
        if (patchType != null && !PatchType.isGraySupportedType(patchType)) {
            throw new UploadException(ResManager.loadKDString("当前集群为灰度升级状态，请上传正确的灰度补丁",
                    "GrayPatchValidator_2", "bos-mc-upgrade", new Object[0]));
        }
        UploadUtils.grayPatchValidate(kdpkgs);
        GrayPatchXmlUtil.validateIllegalProNum(kdpkgs);
    }
}
