/*
 * Validates an exclusive SEP package. ExclusivePatchParser checks the directory first, then the
 * kdpkgs.xml descriptor decides which environment region the package may go to. An OEM package is
 * accepted only in an OEM-region cluster, and any other package only in a STANDARD-region cluster.
 * A mismatch either way raises the same localized UploadException.
 */
package kd.bos.mc.upload.pack;

import java.io.IOException;

import javax.xml.bind.JAXBException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.enums.EnvRegion;
import kd.bos.mc.core.service.CosmicInformationServiceHelper;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.upgrade.sep.SepKdpkgsUtils;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.upload.assist.UploadContext;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.SAXReaderFactory;
import kd.bos.mc.validate.parser.ExclusivePatchParser;
import kd.bos.mc.xml.seppkg.KdpkgsV2;

import org.dom4j.Document;
import org.dom4j.DocumentException;

public class ExclusiveSepPack extends SepPack {

    public ExclusiveSepPack(UploadContext context, String tempPatchPath, String patchType) {
        super(context, tempPatchPath, patchType);
    }

    @Override
    public void validate() throws IOException, JAXBException {
        // Runs before the descriptor is read, so a malformed package fails on this parser first.
        ExclusivePatchParser exclusivePatchParser = new ExclusivePatchParser(new MCFile(
                this.tempPatchPath).getFile());
        exclusivePatchParser.check();
        // region exclusive validate
        try {
            Document doc = SAXReaderFactory.getSAXReader()
                    .read(new MCFile(this.tempPatchPath + getPatchProfileName()).getFile());
            KdpkgsV2 kdpkgs = (KdpkgsV2) JaxbUtils.xml2Bean(doc, KdpkgsV2.class);
            long envId = context.getClusterId();
            // Example: an OEM descriptor uploaded to a STANDARD-region cluster fails here; a
            // non-OEM one in an OEM cluster passes this test and fails the next one.
            if (SepKdpkgsUtils.isOEMSepPatch(kdpkgs)
                    && !CosmicInformationServiceHelper.isSameRegion(envId, EnvRegion.OEM)) {
                throw new UploadException(
                        ResManager.loadKDString("所选补丁包格式与现有系统中的补丁包格式不匹配，请选择正确的补丁包",
                                "ExclusiveSepPack_0", "bos-mc-upgrade", new Object[0]));
            }
            if (!SepKdpkgsUtils.isOEMSepPatch(kdpkgs)
                    && !CosmicInformationServiceHelper.isSameRegion(envId, EnvRegion.STANDARD)) {
                throw new UploadException(
                        ResManager.loadKDString("所选补丁包格式与现有系统中的补丁包格式不匹配，请选择正确的补丁包",
                                "ExclusiveSepPack_0", "bos-mc-upgrade", new Object[0]));
            }
        } catch (DocumentException e) {
            // A descriptor that cannot be read as XML is wrapped in an UploadException that
            // carries its path.
            throw new UploadException("load profile failure." + this.tempPatchPath + getPatchProfileName(), e);
        }
        // region exclusive end
    }

}
