/*
 * Handles SEP packages, whose kdpkgs.xml descriptor is bound to KdpkgsV2 and names an ISV,
 * product, field and version. Upload places the temporary directory at
 * warehouse/isv/patchType/product/field/version, moving any existing directory there aside with a
 * timestamp. updateReleaseFile merges a new Patch entry for that version into a SepReleaseList
 * file named after patchType. Both upload and updateReleaseFile read the descriptor again from the
 * temporary directory rather than keep it in a field. validate does nothing here; subclasses add
 * the checks.
 */
package kd.bos.mc.upload.pack;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.JAXBException;

import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.upload.assist.UploadContext;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.xml.seppkg.Field;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.Product;
import kd.bos.mc.xml.seppkg.releasefile.Patch;
import kd.bos.mc.xml.seppkg.releasefile.SepReleaseList;

/**
 * @apiNote Sep Pack
 */
public class SepPack extends AbstractPack<KdpkgsV2, SepReleaseList> {

    /**
     * Supplied by the caller; it prefixes the release-list file name and forms the second level of
     * the warehouse path.
     */
    protected String patchType;

    public SepPack(UploadContext context, String tempPatchPath, String patchType) {
        super(context, tempPatchPath);
        this.patchType = patchType;
    }


    @Override
    public void validate() throws IOException, JAXBException {
        // do nothing
    }

    @Override
    public void upload() throws Exception {
        this.upload(getPatchProfileName());
    }

    @Override
    public void updateReleaseFile() throws IOException, JAXBException {
        SepReleaseList releaseList = new SepReleaseList();
        // get the remote file.
        releaseFile = getReleaseFile(releaseList);
        // load the remote file.
        if (releaseFile != null) {
            releaseList = readRemoteReleaseFile(releaseFile.getAbsolutePath(),
                    SepReleaseList.class, releaseList);
        }
        // Parsed from the temporary directory by joining the directory and the profile name as
        // plain strings.
        KdpkgsV2 kdpkgsV2 = (KdpkgsV2) JaxbUtils.xml2Bean(
                this.tempPatchPath + getPatchProfileName(), KdpkgsV2.class);
        // load and parse
        this.parseReleaseFile(releaseList, kdpkgsV2);
        // write to file
        modifyReleaseFile(releaseFile, releaseList);
        // upload to server
        uploadReleaseFile();
    }

    @Override
    protected void parseReleaseFile(SepReleaseList releaseList, KdpkgsV2 kdpkgsV2) {
        // All values copied into the release list come from the package descriptor.
        String type = kdpkgsV2.getFormat().getType();
        Product pkgProduct = kdpkgsV2.getProduct();
        String productName = pkgProduct.getName();
        String version = pkgProduct.getVersion();
        Field pField = pkgProduct.getField();
        String fieldName = pField.getName();
        String fieldNameCN = pField.getNameCN();

        TreeSet<kd.bos.mc.xml.seppkg.releasefile.Product> products = releaseList.getProducts();
        boolean addNew = true;
        if (Objects.isNull(products) || products.isEmpty()) {
            products = new TreeSet<>();
            releaseList.setProducts(products);
        } else {
            for (kd.bos.mc.xml.seppkg.releasefile.Product product : products) {
                // Products are matched by exact name. The first match gets its package type and
                // Chinese field name refreshed and one more Patch for this version, while its
                // field name stays as stored.
                if (productName.equals(product.getName())) {
                    product.setType(type);
                    kd.bos.mc.xml.seppkg.releasefile.Field field = product.getField();
                    field.setNameCN(fieldNameCN);

                    Patch patch = createPatch(version);
                    field.getPatches().add(patch);
                    addNew = false;
                    break;
                }
            }
        }

        // Example: a list holding product A that receives a package for product B gets a new
        // product B, whose field carries one patch for B's version.
        if (addNew) {
            kd.bos.mc.xml.seppkg.releasefile.Field field = createField(fieldName, fieldNameCN);
            TreeSet<Patch> patches = field.getPatches();
            if (Objects.isNull(patches) || patches.isEmpty()) {
                patches = new TreeSet<>();
                field.setPatches(patches);
            }
            Patch patch = createPatch(version);
            patches.add(patch);

            kd.bos.mc.xml.seppkg.releasefile.Product product = new kd.bos.mc.xml.seppkg.releasefile.Product();
            product.setName(productName);
            product.setField(field);
            product.setType(type);
            products.add(product);
        }
    }

    @Override
    protected File getReleaseFile(SepReleaseList releaseList) throws IOException, JAXBException {
        // Example: with patchType abc a gray package uses abcGrayReleaseList.xml, otherwise
        // abcReleaseList.xml.
        String fileNameSuffix = isGrayPatch ? "GrayReleaseList.xml" : "ReleaseList.xml";
        File releaseFile = serviceProxy.getReleaseFile(context, operation,
                this.patchType + fileNameSuffix);
        checkReleaseFile(releaseFile, releaseList);
        return releaseFile;
    }

    @Override
    public String getReleasePath(KdpkgsV2 kdpkgsV2) {
        Product product = kdpkgsV2.getProduct();
        // Example: ISV i, patchType t, product p, field f and version 1.0 give i/t/p/f/1.0 with /
        // as separator; patchType itself is not passed through pathSegment.
        return pathSegment(kdpkgsV2.getIsv()) + File.separator
                + patchType + File.separator
                + pathSegment(product.getName()) + File.separator
                + pathSegment(product.getField().getName()) + File.separator
                + pathSegment(product.getVersion());
    }

    private static String pathSegment(String segment) {
        // Rejects . and .. and any slash or backslash, so a descriptor value cannot add levels or
        // step out of its place under the warehouse; null is returned unchanged.
        if (segment != null && (".".equals(segment) || "..".equals(segment)
                || segment.indexOf('/') >= 0 || segment.indexOf('\\') >= 0)) {
            throw new UploadException("invalid path segment in profile: " + segment);
        }
        return segment;
    }

    @Override
    protected String getDestinationPath(KdpkgsV2 kdpkgsV2) {
        String warehousePath = this.context.getPatchWarehousePath();
        return CommonUtils.getDirPath(warehousePath) + getReleasePath(kdpkgsV2);
    }

    protected void upload(String profileName) throws IOException, JAXBException {
        this.upload(this.tempPatchPath, profileName, null);
    }

    protected void upload(String sepPatchPath, String profileName,
            KdpkgsV2 kdpkgsV2) throws IOException, JAXBException {
        // Callers that already hold a descriptor pass it to skip parsing again; otherwise it is
        // read from sepPatchPath plus profileName.
        if (Objects.isNull(kdpkgsV2)) {
            kdpkgsV2 = (KdpkgsV2) JaxbUtils.xml2Bean(
                    sepPatchPath + profileName, KdpkgsV2.class);
        }
        String destinationPath = this.getDestinationPath(kdpkgsV2);
        if (this.operation.existsDirectory(destinationPath)) {
            // 如果远程这个目录已经存在，则加时间戳后缀备份
            this.operation.mv("", destinationPath,
                    UploadUtils.appendTimeStamp(destinationPath));
        }
        // 创建目标目录，准备开始传送文件
        this.operation.mkdir(destinationPath);
        // The package directory is uploaded into the freshly created destination.
        this.operation.upload2Server(new MCFile(sepPatchPath).getFile(), destinationPath);

    }

    /**
     * Merges several descriptors into one list in the set's iteration order, so one release-list
     * write can record several packages.
     */
    protected void parseReleaseFile(SepReleaseList releaseList, Set<KdpkgsV2> kdpkgsV2s) {
        kdpkgsV2s.forEach(x -> {
            this.parseReleaseFile(releaseList, x);
        });
    }

    /**
     * Each patch records the version and the current formatted time.
     */
    private Patch createPatch(String version) {
        Patch patch = new Patch();
        patch.setVer(version);
        patch.setModifyTime(DateUtils.getInFormatDateTime());
        return patch;
    }

    private kd.bos.mc.xml.seppkg.releasefile.Field createField(String fieldName, String fieldNameCN) {
        kd.bos.mc.xml.seppkg.releasefile.Field field = new kd.bos.mc.xml.seppkg.releasefile.Field();
        field.setName(fieldName);
        field.setNameCN(fieldNameCN);
        return field;
    }
}
