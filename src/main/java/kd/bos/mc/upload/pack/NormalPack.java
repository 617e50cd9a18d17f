/*
 * Handles a normal patch package, whose descriptor is read as a DOM document and whose release
 * list is a ReleaseList of file entries. Validation runs IllegalPatchParser and then a region
 * check. Upload moves any existing directory at the fixed warehouse sub-path aside under a
 * timestamped name and copies the temporary directory there. updateReleaseFile then records one
 * entry for that sub-path with the current time. The release path ignores its argument, so null is
 * passed for it throughout.
 */
package kd.bos.mc.upload.pack;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.TreeSet;

import javax.xml.bind.JAXBException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.enums.EnvRegion;
import kd.bos.mc.core.service.CosmicInformationServiceHelper;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.upload.assist.UploadContext;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.SAXReaderFactory;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.validate.parser.IllegalPatchParser;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.RFile;
import kd.bos.mc.xml.pkg.ReleaseList;
import kd.bos.util.StringUtils;

import org.dom4j.Document;
import org.dom4j.DocumentException;

/**
 * @apiNote Normal Pack
 */
public class NormalPack extends AbstractPack<Kdpkgs, ReleaseList> {

    public NormalPack(UploadContext context, String tempPatchPath) {
        super(context, tempPatchPath);
    }

    /**
     * Detects the package kind with PatchXmlUtil on the raw document: OEM ISV packages go only to
     * an OEM-region cluster, all others only to a STANDARD-region cluster.
     */
    protected void regionExclusiveValidate() {
        try {
            Document doc = SAXReaderFactory.getSAXReader()
                    .read(new MCFile(tempPatchPath + getPatchProfileName()).getFile());
            long envId = context.getClusterId();
            if (PatchXmlUtil.isOEMISVPatch(doc)
                    && !CosmicInformationServiceHelper.isSameRegion(envId, EnvRegion.OEM)) {
                throw new UploadException(
                        ResManager.loadKDString("所选补丁包格式与现有系统中的补丁包格式不匹配，请选择正确的补丁包",
                                "NormalPack_0", "bos-mc-upgrade", new Object[0]));
            }
            if (!PatchXmlUtil.isOEMISVPatch(doc)
                    && !CosmicInformationServiceHelper.isSameRegion(envId, EnvRegion.STANDARD)) {
                throw new UploadException(
                        ResManager.loadKDString("所选补丁包格式与现有系统中的补丁包格式不匹配，请选择正确的补丁包",
                                "NormalPack_0", "bos-mc-upgrade", new Object[0]));
            }
        } catch (DocumentException e) {
            throw new UploadException("load profile failure." + tempPatchPath + getPatchProfileName(),
                    e);
        }
    }

    @Override
    public void validate() throws IOException, JAXBException {
        IllegalPatchParser illegalPatchParser = new IllegalPatchParser(context.getClusterId(),
                tempPatchPath);
        illegalPatchParser.check();
        regionExclusiveValidate();
    }

    @Override
    protected File getReleaseFile(ReleaseList releaseList) throws IOException, JAXBException {

        // Gray patches use a separate release list, so gray and normal releases are tracked apart.
        String fileName = isGrayPatch ? "grayReleaseList.xml" : "releaselist.xml";
        File releaseFile = serviceProxy.getReleaseFile(context, operation, fileName);
        // check file
        checkReleaseFile(releaseFile, releaseList);
        return releaseFile;
    }

    @Override
    public String getReleasePath(Kdpkgs kdpkgs) {
        return "ierpV1.x-latest";
    }

    @Override
    protected void parseReleaseFile(ReleaseList releaseList, Kdpkgs kdpkgs) {

        String releasePath = getReleasePath(kdpkgs),
                patchProfileName = getPatchProfileName();

        TreeSet<RFile> files = releaseList.getFiles();
        boolean addNew = true;
        // A missing or empty set is replaced and also stored on the list, so the new entry can be
        // added to it.
        if (Objects.isNull(files) || files.isEmpty()) {
            files = new TreeSet<>();
            releaseList.setFiles(files);
        } else {
            for (RFile file : files) {
                // Matching is by substring, and only the first matching entry is refreshed; its
                // name, path and time are overwritten.
                if (file.getPath().contains(releasePath)) {
                    updateRFile(file, patchProfileName, releasePath);
                    addNew = false;
                    break;
                }
            }
        }

        if (addNew) {
            RFile file = new RFile();
            updateRFile(file, patchProfileName, releasePath);
            files.add(file);
        }
    }

    @Override
    public void upload() throws IOException, JAXBException, UploadException {
        // Example: with warehouse directory W the target is W followed by ierpV1.x-latest; an
        // existing one is first moved to the name that appendTimeStamp produces, which keeps the
        // previous release.
        String latestPath = getDestinationPath(null);
        String bakPath = UploadUtils.appendTimeStamp(latestPath);
        if (operation.existsDirectory(latestPath)) {
            operation.mv(StringUtils.getEmpty(), latestPath, bakPath);
        }
        operation.mkdir(latestPath);
        operation.upload2Server(new MCFile(tempPatchPath).getFile(), latestPath);
    }

    @Override
    public void updateReleaseFile() throws IOException, JAXBException {
        ReleaseList releaseList = new ReleaseList();
        // get the remote file.
        releaseFile = getReleaseFile(releaseList);
        // load the remote file.
        if (releaseFile != null) {
            // If the read fails, the fresh empty list stays in use and the merged result then
            // replaces the remote content.
            releaseList = readRemoteReleaseFile(releaseFile.getAbsolutePath(),
                    ReleaseList.class, releaseList);
        }
        // load and parse
        this.parseReleaseFile(releaseList, null);
        // write to file
        modifyReleaseFile(releaseFile, releaseList);
        // upload to server
        uploadReleaseFile();
    }

    /**
     * Entries always name the descriptor file, point at the release sub-path and get the current
     * formatted time.
     */
    protected void updateRFile(RFile file, String patchProfileName, String releasePath) {
        file.setName(patchProfileName);
        file.setPath(releasePath);
        file.setModifyTime(DateUtils.getInFormatDateTime());
    }

}
