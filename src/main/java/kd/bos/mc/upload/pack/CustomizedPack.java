/*
 * Validates a customized SEP patch. The exclusive and region checks of ExclusiveSepPack run first,
 * then the package descriptor is parsed again and passed with the cluster id to
 * CustomizedPatchParser.
 */
package kd.bos.mc.upload.pack;

import java.io.IOException;

import javax.xml.bind.JAXBException;

import kd.bos.mc.mode.MCFile;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.upload.assist.UploadContext;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.SAXReaderFactory;
import kd.bos.mc.validate.parser.CustomizedPatchParser;
import kd.bos.mc.xml.seppkg.KdpkgsV2;

import org.dom4j.Document;
import org.dom4j.DocumentException;

public class CustomizedPack extends ExclusiveSepPack {

    public CustomizedPack(UploadContext context, String tempPatchPath, String patchType) {
        super(context, tempPatchPath, patchType);
    }

    @Override
    public void validate() throws IOException, JAXBException {
        // Runs first, so a package that fails the exclusive or region checks never reaches the
        // customized check.
        super.validate();
        try {
            long clusterId = context.getClusterId();
            Document doc = SAXReaderFactory.getSAXReader()
                    .read(new MCFile(tempPatchPath + getPatchProfileName()).getFile());
            KdpkgsV2 kdpkgs = (KdpkgsV2) JaxbUtils.xml2Bean(doc, KdpkgsV2.class);
            CustomizedPatchParser customizedPatchParser = new CustomizedPatchParser(clusterId, kdpkgs);
            customizedPatchParser.check();
        } catch (DocumentException ex) {
            // A descriptor that cannot be read is reported as an UploadException naming the full
            // profile path.
            throw new UploadException("load profile failure:" + this.tempPatchPath + getPatchProfileName(), ex);
        }
    }

}
