/*
 * Handles a combined patch that bundles several separate child patches. On construction it reads
 * SepPatchList.xml from the temporary directory, unzips each listed child archive into that
 * directory, and builds one child pack per unzipped directory, chosen by the child descriptor's
 * format. Meanwhile WholePack collects the descriptors by patch type. validate, upload and close
 * delegate to every child, and updateReleaseFile writes a release list only when all children
 * share one patch type.
 */
package kd.bos.mc.upload.pack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.core.env.version.ProductType;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.upload.assist.UploadContext;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.SepPatch;
import kd.bos.mc.xml.seppkg.SepPatchList;
import kd.bos.mc.xml.seppkg.releasefile.SepReleaseList;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.slf4j.Logger;

public class WholeSepPack extends SepPack {
    private static final Logger logger = LoggerBuilder.getLogger(WholeSepPack.class);

    /**
     * Descriptors per patch type, filled by getChildImpl during init and read by
     * updateReleaseFile.
     */
    private final WholePack pack = new WholePack();

    /**
     * Each triple holds a child pack, its unzipped directory and its parsed descriptor; being a
     * HashSet, children are visited in no fixed order.
     */
    private Set<ImmutableTriple<SepPack, String, KdpkgsV2>> childImplSet;

    public WholeSepPack(UploadContext context, String tempPatchPath) {
        // The parent gets an empty patch type because each child carries its own.
        super(context, tempPatchPath, "");
        // init runs inside the constructor, so any failure to read, unzip or parse the patch
        // aborts construction.
        init();
    }


    private void init() {
        try {
            // getPatchProfileName is overridden below, so even during construction the top-level
            // list is read from SepPatchList.xml.
            SepPatchList sepPatchList = (SepPatchList) JaxbUtils.xml2Bean(tempPatchPath + getPatchProfileName(), SepPatchList.class);
            unzip(sepPatchList, tempPatchPath);
            Set<String> sepUnzipDirectories = getSepUnzipDirectories(sepPatchList, tempPatchPath);
            childImplSet = new HashSet<>(sepUnzipDirectories.size());
            for (String dir : sepUnzipDirectories) {
                // Children read their descriptors under the profile name the parent class returns,
                // not SepPatchList.xml.
                childImplSet.add(getChildImpl(dir, super.getPatchProfileName()));
            }
        } catch (Exception e) {
            logger.error("parse patch error. tempPatchPath:{}", tempPatchPath, e);
            // Any failure, including an unknown format version, is logged with the temp path and
            // rethrown as an UploadException.
            throw new UploadException(ResManager.loadKDString("解析补丁文件失败", "WholeSepPack_0", "bos-mc-upgrade", new Object[0]), e);
        }
    }

    @Override
    public void validate() throws IOException, JAXBException {
        for (ImmutableTriple<SepPack, String, KdpkgsV2> childImpl : childImplSet) {
            SepPack sepPack = childImpl.left;
            sepPack.validate();
        }
    }


    @Override
    public void upload() throws Exception {
        for (ImmutableTriple<SepPack, String, KdpkgsV2> childImpl : childImplSet) {
            SepPack sepPack = childImpl.left;
            String dir = childImpl.middle;
            KdpkgsV2 kdpkgsV2 = childImpl.right;
            sepPack.upload(dir, super.getPatchProfileName(), kdpkgsV2);
        }
    }

    @Override
    public void updateReleaseFile() throws IOException, JAXBException {
        Map<String, Set<KdpkgsV2>> childPatches = pack.getChildPatches();
        // With no children, or children of more than one type, nothing is written; with one type
        // the loop runs exactly once.
        if (childPatches.size() == 1) {
            for (Map.Entry<String, Set<KdpkgsV2>> entry : childPatches.entrySet()) {
                String patchType = entry.getKey();
                SepReleaseList currReleaseFile = new SepReleaseList();
                // The release file name is the patch type followed by the suffix, e.g. type v
                // outside gray mode asks for vReleaseList.xml.
                this.releaseFile = getReleaseFile(patchType, currReleaseFile);
                if (this.releaseFile != null) {
                    currReleaseFile = readRemoteReleaseFile(releaseFile.getAbsolutePath(), SepReleaseList.class, currReleaseFile);
                }
                parseReleaseFile(currReleaseFile, entry.getValue());
                modifyReleaseFile(this.releaseFile, currReleaseFile);
                uploadReleaseFile();
            }
        }
    }

    @Override
    protected String getPatchProfileName() {
        return "SepPatchList.xml";
    }

    @Override
    public void close() throws IOException {
        // The parent's resources are closed first, then each child's.
        super.close();
        for (ImmutableTriple<SepPack, String, KdpkgsV2> childImpl : childImplSet) {
            childImpl.left.close();
        }
    }

    public Set<ImmutableTriple<SepPack, String, KdpkgsV2>> getChildImplSet() {
        return childImplSet;
    }

    private void unzip(SepPatchList sepPatchList, String tempPatchPath) throws IOException {
        for (SepPatch sepPatch : sepPatchList.getSepPatches()) {
            String name = sepPatch.getName();
            String path = sepPatch.getPath();
            // The archive path is built from the entry's path and name and must resolve inside the
            // temporary directory; every archive is extracted into that same directory.
            String sepPatchPath = requireInside(tempPatchPath, tempPatchPath + CommonUtils.getDirPath(path) + name);
            ZipUtils.unzip(new MCFile(sepPatchPath).getFile(), tempPatchPath, true);
        }
    }

    private ImmutableTriple<SepPack, String, KdpkgsV2> getChildImpl(String sepPatchPath, String profileName) throws Exception {
        KdpkgsV2 kdpkgsV2 = (KdpkgsV2) JaxbUtils.xml2Bean(sepPatchPath + profileName, KdpkgsV2.class);
        SepPack sepPatch;
        String type = kdpkgsV2.getFormat().getType();
        // A type listed in SUPPORT_WHOLE_SEP_PATCH_TYPE picks an ExclusiveSepPack under that type;
        // otherwise the format version decides. For example, a blank type with ver 3.1 gives a
        // SepPack of type eme, while an unlisted ver such as 4.0 throws error 609.
        if (StringUtils.isNotBlank(type) && ProductType.SUPPORT_WHOLE_SEP_PATCH_TYPE.contains(type)) {
            sepPatch = new ExclusiveSepPack(context, sepPatchPath, type);
            pack.setChildPatches(type, kdpkgsV2);
        } else {
            String ver = kdpkgsV2.getFormat().getVer();
            switch (ver) {
                case "2.0":
                case "3.0":
                    sepPatch = new SepPack(context, sepPatchPath, "v");
                    pack.setChildPatches("v", kdpkgsV2);
                    break;
                case "3.1":
                    sepPatch = new SepPack(context, sepPatchPath, "eme");
                    pack.setChildPatches("eme", kdpkgsV2);
                    break;
                case "3.2":
                    sepPatch = new SepPack(context, sepPatchPath, "lang");
                    pack.setChildPatches("lang", kdpkgsV2);
                    break;
                default:
                    throw new KDException(new ErrorCode(String.valueOf(609), String.format("parse format type %s ver %s error", type, ver)), new Object[0]);
            }
        }
        return ImmutableTriple.of(sepPatch, sepPatchPath, kdpkgsV2);
    }

    private File getReleaseFile(String patchType, SepReleaseList currReleaseFile) throws IOException, JAXBException {
        // Gray patches use a separate release list, so the suffix switches with isGrayPatch.
        String fileNameSuffix = isGrayPatch ? "GrayReleaseList.xml" : "ReleaseList.xml";
        File releaseFile = serviceProxy.getReleaseFile(context, operation, patchType + fileNameSuffix);
        checkReleaseFile(releaseFile, currReleaseFile);
        return releaseFile;
    }

    private Set<String> getSepUnzipDirectories(SepPatchList sepPatchList, String tempPatchPath) {
        return sepPatchList.getSepPatches().stream().map(patch -> {
            // Each child directory is the temporary path plus the archive name with .zip removed,
            // e.g. child1.zip gives tempPatchPath plus child1; the Set drops duplicates.
            return requireInside(tempPatchPath, CommonUtils.getDirPath(tempPatchPath + patch.getName().replace(".zip", "")));
        }).collect(Collectors.toSet());
    }

    /**
     * Both paths are made absolute and normalized, so .. steps are resolved before the
     * component-wise prefix test, and base/../x fails. The path is returned exactly as passed in.
     */
    private static String requireInside(String base, String path) {
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        if (!target.startsWith(basePath)) {
            throw new IllegalArgumentException("path outside of patch directory: " + path);
        }
        return path;
    }
}
