/*
 * Turns the parsed patch descriptor in the inherited kdpkgs field into the inputs an upgrade run
 * needs: jar download entries, remove instructions, description text, static resource locations,
 * per-product version info and a standard-package flag. Products and apps are filtered by the
 * requested product numbers and by comparing their versions with current versions held in
 * inherited maps. A package older than the running cluster is dropped unless it is marked force.
 * Paths are built both for HTTP download and for the local warehouse, and separators switch to
 * backslashes when the HTTP root is a Windows local path.
 */
package kd.bos.mc.upgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.mode.RemoveClass;
import kd.bos.mc.mode.RemoveItem;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.xml.pkg.App;
import kd.bos.mc.xml.pkg.Description;
import kd.bos.mc.xml.pkg.Format;
import kd.bos.mc.xml.pkg.Kdpkg;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.mc.xml.pkg.StaticResource;
import kd.bos.mc.xml.remove.Remove;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class XmlParserV1 extends AbstractXmlParser {

    public XmlParserV1(DocPathValue docPathValue, String productNumber, List<DataCenter> dataCenters, Environment environment, List<String> customDmNames) {
        super(docPathValue, productNumber, dataCenters, environment, customDmNames);
    }

    private static final Logger LOGGER = LoggerBuilder.getLogger(XmlParserV1.class);

    /**
     * jar信息解析
     *
     * @return jar
     */
    @Override
    public List<Jar> jarAnalysis() {
        final String rootPath = ConfigUtils.getHttpRootPath();
        String rootHttpUrl = rootPath + "/";
        // warehousePath always ends with File.separator because of formatDirPathWithSeparator, so
        // the whole file path below can append the doc path directly.
        String warehousePath = formatDirPathWithSeparator(ConfigUtils.getPatchWareHousePath());

        // The HTTP root normally gets a trailing slash; when it is a Windows local path it is
        // replaced by the resolved Windows path, and isWindows switches later URL building to
        // backslashes.
        boolean isWindows = false;
        if (Tools.isWindowsLoaclPath(rootHttpUrl)) {
            rootHttpUrl = Windows.getTruePath(rootPath);
            isWindows = true;
        }

        List<Jar> result = new ArrayList<>();
        for (Product product : kdpkgs.getProducts()) {
            if (PatchXmlUtil.isSkipProd(product, productNumbers)) {
                continue;
            }

            String prodNum = product.getName();
            String prodVer = product.getVersion();
            boolean prodForce = product.isForce();
            // 获取对应的集群环境现场版本
            String oldVersion = currentClusterVersions.get(prodNum);
            if (!compareClusterVerWithProd(oldVersion, prodVer, prodForce))
                continue;

            // rsIds collects resource ids from every accepted app of this product; each app lists
            // them comma-separated and empty pieces are dropped, so "a,,b" yields a and b.
            List<String> rsIds = new ArrayList<>();
            for (App app : product.getApp()) {
                if (PatchXmlUtil.isSkipApp(app))
                    continue;

                String appVer = app.getVersion();
                String isForce = app.getForce();
                String appRs = app.getResource();

                if (!compareClusterVerWithApp(oldVersion, appVer, isForce))
                    continue;

                for (String rs : appRs.split(",")) {
                    if (!StringUtils.isEmpty(rs))
                        rsIds.add(rs);
                }
            }
            // Looks up the descriptor entries for the collected ids, passing the "jar" type, and
            // makes one Jar record per returned entry.
            for (Kdpkg kdpkg : PatchXmlUtil.getKdpkgByIds(kdpkgs, rsIds, "jar")) {
                String srcPath = PatchXmlUtil.getSourcePath(kdpkg);
                String downUrlPath = rootHttpUrl + docPath.getPath() + "/" + srcPath;
                String outPath = kdpkg.getOutputPath();
                String name = kdpkg.getName();
                // On Windows the source path loses one trailing slash and uses backslashes, so
                // "lib/ext/" becomes "lib\ext", and the download path is rebuilt with a backslash
                // joiner.
                if (isWindows) {
                    if (StringUtils.isNotEmpty(srcPath)) {
                        if (srcPath.endsWith("/")) {
                            srcPath = srcPath.substring(0, srcPath.length() - 1);
                        }
                        srcPath = srcPath.replace('/', '\\');
                    }
                    downUrlPath = rootHttpUrl + docPath.getPath() + "\\" + srcPath;
                }

                // The local file path is warehouse plus doc path plus source path, with '/' turned
                // into File.separator, plus file name; it reuses srcPath after the Windows rewrite
                // above.
                String wholeFilePath = warehousePath + docPath.getPath() + File.separator + formatSeparator(srcPath) + File.separator + name;
                Jar jar = Jar.create().name(name)
                        .prodNum(prodNum)
                        .secret(PatchXmlUtil.getSecret(kdpkg))
                        .srcPath(srcPath)
                        .outPath(outPath)
                        .downUrlPath(downUrlPath)
                        .wholeFilePath(wholeFilePath)
                        .build();
                result.add(jar);
            }
        }
        return result;
    }

    @Override
    protected List<RemoveItem> getRemoveItems() {
        Set<Remove> removes = kdpkgs.getRemoves();
        // With no remove entries an empty list is returned rather than null.
        if (removes == null || removes.isEmpty()) {
            return new ArrayList<>(0);
        }

        List<RemoveItem> removeItems = new LinkedList<>();
        for (Remove remove : removes) {
            String type = remove.getType();
            // Entries whose type is not in RemoveItem.REMOVE_TYPE are dropped without notice.
            if (!RemoveItem.REMOVE_TYPE.contains(type)) {
                continue;
            }
            RemoveItem item = new RemoveItem(type, remove.getName(), remove.getOutputPath());
            kd.bos.mc.xml.remove.Jar jar = remove.getJar();
            // For "class" removals with a non-empty class set, classes are grouped by jar name;
            // two classes in a.jar and one in b.jar give a map with two keys holding lists of two
            // and one RemoveClass.
            if (StringUtils.equals(type, "class") && jar != null &&
                    jar.getClasses() != null && !jar.getClasses().isEmpty()) {
                Set<kd.bos.mc.xml.remove.Class> classes = jar.getClasses();
                Map<String, List<RemoveClass>> removeClasses = new HashMap<>(classes.size());
                for (kd.bos.mc.xml.remove.Class cItem : classes) {
                    String jarName = cItem.getJarName();
                    String className = cItem.getClassName();
                    String classPath = cItem.getClassPath();
                    List<RemoveClass> rClasses = removeClasses.computeIfAbsent(jarName, x -> new ArrayList<>(0));
                    rClasses.add(new RemoveClass(className, classPath));
                }
                item.setClasses(removeClasses);
            }
            removeItems.add(item);
        }
        return removeItems;
    }


    /**
     * 获取补丁描述信息
     *
     * @return String
     */
    @Override
    public String getPatchDescription() {
        Description description = kdpkgs.getDescription();
        String separator = SystemParam.getLineSeparator();
        // The text is the description time and then its content, each followed by the platform
        // line separator.
        return description.getTime() + separator + description.getContent() + separator;
    }

    /**
     * 获取静态资源相关信息
     *
     * @return HashMap
     */
    @Override
    public HashMap<String, Object> getStaticRs() {
        final String rootPath = ConfigUtils.getHttpRootPath();
        boolean isWindows = Tools.isWindowsLoaclPath(rootPath);
        String fFlag = isWindows ? "\\" : "/";
        // The cluster's static resource directory is checked before the package is inspected, so
        // an empty directory raises the 601 error even for packages without static resources.
        String envRsPath = environment.getStatic_rs_machine_path();
        if (StringUtils.isEmpty(envRsPath)) {
            //集群静态资源目录不能为空。
            ErrorCode error = new ErrorCode(String.valueOf(601), ResManager.loadKDString("集群静态资源目录不能为空。", "XmlParserV1_0", "bos-mc-upgrade", new Object[0]));
            throw new KDException(error, new Object[0]);
        }

        String rootHttpUrl = rootPath + fFlag;
        StaticResource staticResource = kdpkgs.getStaticResource();
        // null, not an empty map, signals nothing to deploy: no static resource section, an empty
        // version or resource list, or no matching entry.
        if (Objects.isNull(staticResource)) {
            return null;
        }
        String staticVer = staticResource.getVersion();
        String staticRs = staticResource.getResource();

        if (StringUtils.isAnyEmpty(staticVer, staticRs)) {
            return null;
        }

        List<String> urls = new ArrayList<>();
        List<String> filePaths = new ArrayList<>();
        for (String rsId : staticRs.split(",")) {
            Kdpkg kdpkg = PatchXmlUtil.getKdpkgById(kdpkgs, rsId);
            // Ids that resolve to nothing, or to an entry whose type is not staticResource, are
            // skipped for both lists, so urls and filePaths stay index-aligned.
            if (Objects.isNull(kdpkg) || !"staticResource".equals(kdpkg.getType())) {
                continue;
            }
            // The camel-case source path getter wins; the lower-case one is the fallback when it
            // is empty.
            String sourcePath = StringUtils.isEmpty(kdpkg.getSourcePath()) ? kdpkg.getSourcepath() : kdpkg.getSourcePath();
            String name = kdpkg.getName();
            // The URL joins HTTP root, doc path, source path and name; the file path is the same
            // join without the HTTP root.
            String url = CommonUtils.getUrlPath(addFileSep(fFlag, rootHttpUrl, docPath.getPath(), sourcePath, name));
            String filePath = addFileSep(fFlag, docPath.getPath(), sourcePath, name);

            if (isWindows) {
                url = url.replace('/', '\\');
            }
            urls.add(url);
            filePaths.add(filePath);
        }

        if (urls.isEmpty()) {
            return null;
        }
        // Callers read four keys: urls and filePaths as parallel lists, isWindows, and remoteDir
        // taken from the environment.
        HashMap<String, Object> result = new HashMap<>(10);
        result.put("urls", urls);
        result.put("filePaths", filePaths);
        result.put("isWindows", isWindows);
        result.put("remoteDir", envRsPath);
        return result;
    }

    /**
     * 获取补丁产品信息
     *
     * @return Map<String, ProductInfo>
     */
    @Override
    protected Map<String, ProductInfo> getProductInfo() {
        Map<String, ProductInfo> info = new HashMap<>();
        try {
            Set<Product> products = kdpkgs.getProducts();
            for (Product product : products) {
                String productNumber = product.getName();
                String productName = product.getNameCN();
                String productVer = product.getVersion();
                int compare;
                // A product outside the requested set still gets an entry when the package has a
                // static resource section; otherwise it is skipped.
                if (PatchXmlUtil.isSkipProd(product, productNumbers)) {
                    StaticResource staticResource = kdpkgs.getStaticResource();
                    if (staticResource == null)
                        continue;
                }

                // Unlike jarAnalysis this compares against currentProductVersions; an unknown
                // current version counts as newer, and an older version is kept only when the
                // product is forced.
                String oldVersion = currentProductVersions.get(productNumber);
                if (StringUtils.isEmpty(oldVersion)) {
                    compare = 1;
                } else {
                    compare = Tools.compareVersion(productVer, oldVersion);
                }
                if (compare < 0 && !product.isForce()) {
                    continue;
                }

                String displayName = PatchXmlUtil.getDisplayName(product);
                String releaseTime = PatchXmlUtil.getReleaseTime(product);
                String isv = kdpkgs.getIsv();
                Format format = kdpkgs.getFormat();

                // Each entry carries new and old versions plus the package-level isv and format;
                // it is keyed by product number, so a repeated product number keeps the last one.
                ProductInfo productInfo = new ProductInfo.Builder(productNumber, productName, productVer, oldVersion)
                        .displayName(displayName).releaseTime(releaseTime).isv(isv).formatVer(format).build();
                info.put(productNumber, productInfo);
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new IllegalStateException(e.getMessage(), e);
        }
        return info;
    }

    /**
     * 是否是标准补丁包
     *
     * @return boolean
     */
    @Override
    protected boolean isStandard() {
        String isv = kdpkgs.getIsv();
        // A package counts as standard only when the isv matches the fixed value ignoring case,
        // there is at least one product, and every product is one of the two fixed platform
        // product names; an empty product list yields false.
        if (!"kingdee".equalsIgnoreCase(isv)) {
            return false;
        }

        boolean isStandard = false;
        for (Product product : kdpkgs.getProducts()) {
            String prodName = product.getName();
            boolean isKdProd = "cosmic_bos".equalsIgnoreCase(prodName) || "cosmic_biz".equalsIgnoreCase(prodName);
            if (!isKdProd) {
                return false;
            }
            isStandard = true;
        }
        return isStandard;
    }

    private String addFileSep(String separator, String... strings) {
        StringBuilder res = new StringBuilder();
        for (String string : strings) {
            if (StringUtils.isEmpty(string)) {
                continue;
            }
            if (string.endsWith(separator)) {
                res.append(string);
            } else {
                res.append(string).append(separator);
            }
        }
        return res.substring(0, res.length() - 1);
    }


    /**
     * A product is accepted when there is no cluster version, when its version compares as 0 or 1
     * against the cluster version, or when it is forced.
     */
    private boolean compareClusterVerWithProd(String clusterVer, String prodVer, boolean prodForce) {
        int compare;
        if (StringUtils.isEmpty(clusterVer)) {
            compare = 1;
        } else {
            compare = Tools.compareVersion(prodVer, clusterVer);
        }
        return compare == 0 || compare == 1 || prodForce;
    }


    /**
     * Same rule as the product check, but the force flag is a string read by Boolean.parseBoolean,
     * so only "true" in any letter case forces.
     */
    private boolean compareClusterVerWithApp(String clusterVer, String appVer, String isForce) {
        int compare;
        if (StringUtils.isEmpty(clusterVer)) {
            compare = 1;
        } else {
            compare = Tools.compareVersion(appVer, clusterVer);
        }
        return compare == 0 || compare == 1 || Boolean.parseBoolean(isForce);
    }

    /**
     * Ensures the directory path from CommonUtils.getDirPath ends with File.separator, appending
     * one only when it is missing.
     */
    private String formatDirPathWithSeparator(String origin) {
        String dirPath = CommonUtils.getDirPath(origin);
        if (dirPath.endsWith(File.separator)) {
            return dirPath;
        } else {
            return dirPath + File.separator;
        }
    }

    /**
     * Replaces every '/' with the platform file separator.
     */
    private static String formatSeparator(String origin) {
        return origin.replace("/", File.separator);
    }
}
