/*
 * Validates an exclusive patch with ExclusivePatchParser on the temporary patch directory, then
 * with the region check; upload and release-list handling are inherited.
 */
package kd.bos.mc.upload.pack;

import java.io.IOException;

import javax.xml.bind.JAXBException;

import kd.bos.mc.mode.MCFile;
import kd.bos.mc.upload.assist.UploadContext;
import kd.bos.mc.validate.parser.ExclusivePatchParser;

public class ExclusivePack extends ThirdPack {

    public ExclusivePack(UploadContext context, String tempPatchPath) {
        super(context, tempPatchPath);
    }

    @Override
    public void validate() throws IOException, JAXBException {
        // super.validate is not called, so this sequence replaces the inherited validation.
        ExclusivePatchParser exclusivePatchParser = new ExclusivePatchParser(new MCFile(tempPatchPath).getFile());
        exclusivePatchParser.check();
        regionExclusiveValidate();
    }

}
