/*
 * Handles ordinary cluster uploads and adds one check on top of the pack's own validation. It
 * refuses a patch whose descriptor names the product number cosmic_mc.
 */
package kd.bos.mc.upload.implement;

import java.io.File;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.utils.SAXReaderFactory;

import org.dom4j.Document;

public class DefaultUpload extends Upload {
    protected DefaultUpload(long clusterId, String url) {
        super(clusterId, url);
    }

    @Override
    protected void customValidate() {
        String tempPath = CommonUtils.getDirPath(this.tempPatchPath);
        File xmlFile = new MCFile(tempPath + "kdpkgs.xml").getFile();
        String productNumber;

        try {
            if (xmlFile.exists()) {
                Document doc = SAXReaderFactory.getSAXReader().read(xmlFile);
                productNumber = PatchXmlUtil.getPatchProductNumber(doc);
                if (StringUtils.equals(productNumber, "cosmic_mc")) {
                    ErrorCode code = new ErrorCode(String.valueOf(633), ResManager.loadKDString("当前为集群升级，无法识别MC自升级补丁。", "DefaultUpload_0", "bos-mc-upgrade", new Object[0]));
                    throw new KDException(code, new Object[0]);
                }
            }
        } catch(KDException ex){
            throw new UploadException(ex.getMessage());
        } catch (Exception ex) {
            LOG.error(ResManager.loadKDString("补丁上传校验异常，请检查。", "DefaultUpload_1", "bos-mc-upgrade", new Object[0]), ex);

            throw new UploadException(ResManager.loadKDString("补丁上传校验异常，请检查。", "DefaultUpload_1", "bos-mc-upgrade", new Object[0]));
        }
    }
}
