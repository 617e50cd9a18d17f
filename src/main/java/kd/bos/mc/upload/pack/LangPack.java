/*
 * Language packs are normal packs placed under the fixed cosmic-lang sub-path of the warehouse,
 * which also keys their release-list entry.
 */
package kd.bos.mc.upload.pack;

import kd.bos.mc.upload.assist.UploadContext;
import kd.bos.mc.xml.pkg.Kdpkgs;

public class LangPack extends NormalPack {

    public LangPack(UploadContext context, String tempPatchPath) {
        super(context, tempPatchPath);
    }

    @Override
    public String getReleasePath(Kdpkgs kdpkgs) {
        return "cosmic-lang";
    }

}
