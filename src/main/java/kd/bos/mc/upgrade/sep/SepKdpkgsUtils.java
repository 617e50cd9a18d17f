/*
 * Turns parsed SEP patch descriptors (KdpkgsV2) into upgrade work items: removal entries, jar
 * packages, config packs, data-model (DM) packages grouped per data center, static-resource
 * downloads and configuration carry info. Most parsers walk each app's comma-separated resource
 * ids and match them against the descriptor's kdpkg entries by id and type. They then build
 * locations from the patch warehouse root, the patch's relative path, the kdpkg source path and
 * the file name. Wrapper fields supply fallbacks for release time and display names, and check
 * methods reject unsupported format versions or patches with nothing to upgrade.
 */
package kd.bos.mc.upgrade.sep;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.enums.EnvRegion;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.configuration.pojo.ConfigurationCarryInfo;
import kd.bos.mc.mode.ConfigPack;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.RemoveClass;
import kd.bos.mc.mode.RemoveItem;
import kd.bos.mc.upgrade.ConfigUtils;
import kd.bos.mc.upgrade.DMFilter;
import kd.bos.mc.upgrade.PackComparator;
import kd.bos.mc.upgrade.PackComparatorFactory;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.version.DisplayNameWrapper;
import kd.bos.mc.version.ReleaseTimeWrapper;
import kd.bos.mc.version.StarryDisplayNameWrapper;
import kd.bos.mc.version.StdDisplayNameWrapper;
import kd.bos.mc.xml.remove.Jar;
import kd.bos.mc.xml.remove.Remove;
import kd.bos.mc.xml.seppkg.App;
import kd.bos.mc.xml.seppkg.Format;
import kd.bos.mc.xml.seppkg.Kdpkg;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.Product;
import kd.bos.mc.xml.seppkg.Region;
import kd.bos.mc.xml.seppkg.ResourceProfile;
import kd.bos.mc.xml.seppkg.StaticResource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class SepKdpkgsUtils {
    /**
     * Holds only static helpers, so it is not meant to be instantiated.
     */
    private SepKdpkgsUtils() {
    }
    /**
     * Kdpkg type value that parseConfigPack matches when looking up config packages.
     */
    public static final String CONFIG_PACK = "config";
    /**
     * Format versions accepted by supportSepVersionCheck; matching is exact string equality, so a
     * value such as "3" or "4.10" is rejected.
     */
    public static final String[] SUPPORT_SEP_FORMAT_VER = new String[] {"2.0", "3.0", "3.1", "3.2", "4.1", "4.2", "4.3"};
    public static final List<String> SUPPORT_SEP_FORMAT_VER_LIST = Arrays.asList(SUPPORT_SEP_FORMAT_VER);

    /**
     * Prefers the product's release time and falls back to the descriptor-level release time when
     * the product value is null or empty.
     */
    public static ReleaseTimeWrapper<KdpkgsV2> releaseTimeWrapper = (t) -> StringUtils.isEmpty(t.getProduct().getReleaseTime()) ? t.getReleaseTime() : t.getProduct().getReleaseTime();
    /**
     * Falls back to the product version when the product has no display name, so a DM always
     * carries some label if the version is set.
     */
    public static DisplayNameWrapper<KdpkgsV2> displayNameWrapper = (t) -> StringUtils.isEmpty(t.getProduct().getDisplayName()) ? t.getProduct().getVersion() : t.getProduct().getDisplayName();
    public static StdDisplayNameWrapper<KdpkgsV2> stdDisplayNameWrapper = (t) -> StringUtils.isEmpty(t.getProduct().getStdDisplayName()) ? t.getProduct().getVersion() : t.getProduct().getStdDisplayName();
    /**
     * Never yields null: a missing or empty starry display name becomes the empty string.
     */
    public static StarryDisplayNameWrapper<KdpkgsV2> starryDisplayNameWrapper = (t) -> StringUtils.isEmpty(t.getProduct().getStarryDisplayName()) ? "" : t.getProduct().getStarryDisplayName();

    /**
     * 解析remove节点
     */
    public static List<RemoveItem> parseRemoveItems(Collection<KdpkgsV2> kdpkgsV2s) {
        // Gathers remove entries from every descriptor in iteration order; descriptors with null
        // or empty removes are skipped, and entries whose type is not in RemoveItem.REMOVE_TYPE
        // are dropped without error.
        List<RemoveItem> removeItems = new ArrayList<>();
        for (KdpkgsV2 kdpkgsV2 : kdpkgsV2s) {
            Set<Remove> removes = kdpkgsV2.getRemoves();
            if (removes == null || removes.isEmpty()) {
                continue;
            }
            for (Remove remove : removes) {
                String type = remove.getType();
                if (!RemoveItem.REMOVE_TYPE.contains(type)) {
                    continue;
                }
                RemoveItem item = new RemoveItem(type, remove.getName(), remove.getOutputPath());
                Jar jar = remove.getJar();
                // Only "class" removes get a class map; a "class" remove without jar classes is
                // still added, just with no map set.
                if (StringUtils.equals(type, "class") && jar != null && (jar.getClasses() != null && !jar.getClasses().isEmpty())) {
                    Set<kd.bos.mc.xml.remove.Class> classes = jar.getClasses();
                    Map<String, List<RemoveClass>> removeClasses = new HashMap<>(classes.size());
                    for (kd.bos.mc.xml.remove.Class cItem : classes) {
                        String jarName = cItem.getJarName();
                        String className = cItem.getClassName();
                        String classPath = cItem.getClassPath();
                        // Classes are grouped by jar name, so two classes from the same jar end up
                        // in one list under that key.
                        List<RemoveClass> rClasses = removeClasses.computeIfAbsent(jarName, (x) -> new ArrayList<>(0));
                        rClasses.add(new RemoveClass(className, classPath));
                    }
                    item.setClasses(removeClasses);
                }
                removeItems.add(item);
            }
        }

        return removeItems;
    }

    /**
     * Resolves the warehouse URL and local warehouse path once and normalises the patch path to
     * end with a separator before delegating to parseJarByKdPkg.
     */
    public static List<kd.bos.mc.mode.Jar> parseJar(KdpkgsV2 kdpkgsV2, String path) {
        String warehouseUrl = SepKdpkgsUtils.getPatchWarehouseUrlWithSeparator();
        String warehousePath = SepKdpkgsUtils.getPatchWarehousePath();
        path = formatDirPathWithSeparator(path);
        boolean isWindows = warehouseUrl.startsWith("file://");
        path = CommonUtils.getCorrectPath(path, isWindows);
        return parseJarByKdPkg(kdpkgsV2, isWindows, warehouseUrl, warehousePath, path);
    }

    /**
     * Returns an empty list when the product has no apps; otherwise emits one Jar per resource id
     * that matches a kdpkg of type "jar", tagged with the owning app and product name.
     */
    private static List<kd.bos.mc.mode.Jar> parseJarByKdPkg(KdpkgsV2 kdpkgsV2, boolean isWindows, String warehouseUrl, String warehousePath, String path) {
        List<kd.bos.mc.mode.Jar> jars = new ArrayList<>();
        Set<App> apps = kdpkgsV2.getProduct().getField().getApps();
        if (apps == null || apps.isEmpty()) {
            return jars;
        }
        String type = "jar";
        Set<Kdpkg> kdpkgSet = kdpkgsV2.getKdpkg();
        String productNum = kdpkgsV2.getProduct().getName();

        for (App app : apps) {
            String appName = app.getName();

            // Ids are split on commas without trimming, so a list like "a, b" looks up " b" and
            // that entry finds no kdpkg.
            for (String Id : app.getResource().split(",")) {
                Kdpkg kdpkg = getKdpkg(kdpkgSet, Id, type);
                if (kdpkg != null) {
                    String name = kdpkg.getName();
                    // Forward slashes in the output path become the platform separator; on systems
                    // where the separator is "/" this changes nothing.
                    String outPath = formatSeparator(kdpkg.getOutputPath());
                    String srcPath = CommonUtils.getCorrectPath(kdpkg.getSourcePath(), isWindows);
                    // downUrlPath stops at the source directory with no file name, while
                    // wholeFilePath adds a separator and the kdpkg name to the local warehouse
                    // directory.
                    String downUrlPath = warehouseUrl + path + srcPath;
                    String wholeFilePath = warehousePath + path + formatDirPathWithSeparator(srcPath) + name;
                    kd.bos.mc.mode.Jar jar = kd.bos.mc.mode.Jar.create()
                            .app(appName)
                            .secret(PatchXmlUtil.getSecret(kdpkg))

                            .name(name)
                            .prodNum(productNum)
                            .outPath(outPath)
                            .srcPath(srcPath)
                            .downUrlPath(downUrlPath)
                            .wholeFilePath(wholeFilePath)
                            .build();
                    jars.add(jar);
                }
            }
        }
        return jars;
    }

    /**
     * Same path resolution as parseJar, but it matches kdpkgs of type "config" and builds a full
     * file URL including the package name for each match.
     */
    public static List<ConfigPack> parseConfigPack(KdpkgsV2 kdpkgsV2, String path) {
        String warehouseUrl = getPatchWarehouseUrlWithSeparator();
        path = formatDirPathWithSeparator(path);
        boolean isWindows = warehouseUrl.startsWith("file://");
        path = CommonUtils.getCorrectPath(path, isWindows);
        List<ConfigPack> configPacks = new LinkedList<>();
        Set<App> apps = kdpkgsV2.getProduct().getField().getApps();
        if (apps == null || apps.isEmpty()) {
            return configPacks;
        }

        Set<Kdpkg> kdpkgSet = kdpkgsV2.getKdpkg();
        String productNum = kdpkgsV2.getProduct().getName();
        for (App app : apps) {
	        final String appName = app.getName();
	        for (String Id : app.getResource().split(",")) {
	            Kdpkg kdpkg = getKdpkg(kdpkgSet, Id, CONFIG_PACK);
	            if (kdpkg != null) {
		            // A separator is appended to the source path before correction so the package
		            // name can be concatenated directly after it.
		            String srcPath = CommonUtils.getCorrectPath(kdpkg.getSourcePath() + File.separator, isWindows);
		            String fileUrl = warehouseUrl + path + srcPath + kdpkg.getName();
		            // The secret is taken straight from the kdpkg here, whereas jar and DM parsing
		            // obtain it through PatchXmlUtil.getSecret.
		            ConfigPack configPack = new ConfigPack(fileUrl, kdpkg.getName(), kdpkg.getSecret(), kdpkg.getVersion());
		            configPack.setProductNum(productNum);
		            configPack.setAppName(appName);
		            configPacks.add(configPack);
	            }
	        }
        }
        return configPacks;
    }

    /**
     * Returns null when the descriptor has no resource profiles or none of type "datamodel"; when
     * several exist, only the first in stream order is read.
     */
    public static ConfigurationCarryInfo parseConfigurationCarryInfo(KdpkgsV2 kdpkgsV2, String path) {
        ConfigurationCarryInfo result = null;
        if (Objects.isNull(kdpkgsV2.getResourceProfiles())) {
            return result;
        }
        Optional<ResourceProfile> optional = kdpkgsV2.getResourceProfiles().getResourceProfiles().stream().filter((p) -> "datamodel".equals(p.getType())).findFirst();
        if (optional.isPresent()) {
            ResourceProfile resourceProfile = optional.get();
            String configPath = resourceProfile.getPath();
            // The warehouse URL serves only to derive the platform flag; the JSON itself is loaded
            // by PatchXmlUtil.getSepJsonFile from the normalised patch path and the profile path.
            String warehouseUrl = SepKdpkgsUtils.getPatchWarehouseUrlWithSeparator();
            path = SepKdpkgsUtils.formatDirPathWithSeparator(path);
            boolean isWindows = warehouseUrl.startsWith("file://");
            path = CommonUtils.getCorrectPath(path, isWindows);
            result = PatchXmlUtil.getSepJsonFile(path, configPath, ConfigurationCarryInfo.class);
        }
        return result;
    }


    /**
     * Builds the DM list once for all descriptors, then per data center filters a copy by that
     * center's versions and has the environment's comparator split it into ordered batches. The
     * result map holds "dc_dms" (center id string to count), "dm_count" (total) and "dms" (center
     * plus batches).
     */
    public static Map<String, Object> parseDm(Long envId, Map<String, KdpkgsV2> pathKdpkgsV2Map, List<DataCenter> dataCenters) {
        Map<String, Object> res = new HashMap<>();
        List<Map<String, Object>> dms = new ArrayList<>(10);
        int allDMCount = 0;
        Map<String, Integer> dcDMs = new HashMap<>(dataCenters.size());
        List<DM> totalDM = filterAllDmInfo(pathKdpkgsV2Map);
        PackComparator<DM> comparator = PackComparatorFactory.comparator(envId);
        for (DataCenter dataCenter : dataCenters) {
            // Each data center starts from its own DM.copy of the full list before filtering.
            List<DM> dcAllDM = DM.copy(totalDM);
            Map<String, Object> tmp = new HashMap<>();
            List<DM> dcDM = DMFilter.byDCVersion(dcAllDM, dataCenter.getVersions());
            int dcDMCount = dcDM.size();
            // A center with no matching DMs adds neither an entry nor a count; for centers with 3
            // and 0 matches, dc_dms is {first id: 3} and dm_count is 3.
            if(dcDMCount == 0) continue;
            List<List<DM>> oderDcDms = comparator.oderDcDms(dcDM);
            tmp.put("datacenter", dataCenter);
            tmp.put("dms", oderDcDms);
            dms.add(tmp);
            dcDMs.put(String.valueOf(dataCenter.getCenterId()), dcDMCount);
            allDMCount += dcDMCount ;
        }
        res.put("dc_dms", dcDMs);
        res.put("dm_count", allDMCount);
        res.put("dms", dms);
        // The filled-in map is discarded and null returned when no center received any DM, so
        // callers must treat null as nothing to upgrade.
        if(Objects.equals(allDMCount, 0)) return null;
        return res;
    }

    /**
     * For each descriptor with a static resource, matches its comma-separated ids to kdpkgs of
     * type "staticResource". It fills parallel lists: "urls" under the HTTP root and "filePaths"
     * relative to it, in the same order. It returns null when no URL was produced.
     */
    public static Map<String, Object> parseStaticRs(Map<String, KdpkgsV2> pathKdpkgsMap, Environment environment) {
        HashMap<String, Object> res = new HashMap<>();
        String originWarehouseUrl = ConfigUtils.getHttpRootPath();
        String staticRsPath = formatDirPathWithSeparator(environment.getStatic_rs_machine_path());
        // Unlike the other parsers, the platform flag here comes from Tools.isWindowsLoaclPath on
        // the raw HTTP root.
        boolean isWindows = Tools.isWindowsLoaclPath(originWarehouseUrl);
        res.put("remoteDir", staticRsPath);
        res.put("isWindows", isWindows);
        List<String> urls = new ArrayList<>();
        List<String> filePaths = new ArrayList<>();
        for (Map.Entry<String, KdpkgsV2> entry : pathKdpkgsMap.entrySet()) {
            KdpkgsV2 kdpkgsV2 = entry.getValue();
            StaticResource staticResource = kdpkgsV2.getStaticResource();
            if(Objects.nonNull(staticResource)) {
                String resource = staticResource.getResource();
                for (String id : resource.split(",")) {
                    Kdpkg kdpkg = getKdpkg(kdpkgsV2.getKdpkg(), id, "staticResource");
                    if( Objects.isNull(kdpkg)) continue;
                    String relativePath = entry.getKey();
                    String sourcePath = kdpkg.getSourcePath();
                    String name = kdpkg.getName();
                    String fileUrl = originWarehouseUrl + File.separator + formatSeparator(relativePath + sourcePath + File.separator + name);
                    urls.add(fileUrl);
                    String filePath = formatSeparator(relativePath + sourcePath + File.separator + name);
                    filePaths.add(filePath);
                }
            }
        }
        res.put("urls", urls);
        res.put("filePaths", filePaths);
        return urls.isEmpty() ? null : res;
    }

    /**
     * Appends File.separator to the CommonUtils.getDirPath result unless it already ends with one,
     * so later concatenation never doubles or omits the separator.
     */
    private static String formatDirPathWithSeparator(String origin) {
        String dirPath = CommonUtils.getDirPath(origin);

        if (dirPath.endsWith(File.separator)) {
            return dirPath;
        }
        return dirPath + File.separator;
    }

    /**
     * Linear search returning the first kdpkg whose id and type both match exactly
     * (case-sensitive), or null when none does; a null id throws NullPointerException at once.
     */
    private static Kdpkg getKdpkg(Set<Kdpkg> kdpkgSet, String id, String type) {
        Objects.requireNonNull(id);
        for(Kdpkg kdpkg: kdpkgSet) {
            if(id.equals(kdpkg.getId()) &&  type.equals(kdpkg.getType())) {
                return kdpkg;
            }
        }
        return null;
    }

    private static String getPatchWarehouseUrlWithSeparator() {
        String httpRootPath = CommonUtils.getUrlPathWithSeparator(ConfigUtils.getHttpRootPath());
        if (httpRootPath.startsWith("file://")) {
            httpRootPath = httpRootPath.substring("file://".length());
        }

        return httpRootPath;
    }

    private static String getPatchWarehousePath() {
        return formatDirPathWithSeparator(ConfigUtils.getPatchWareHousePath());
    }
    /**
     * Only forward slashes are replaced; existing backslashes are left as they are.
     */
    private static String formatSeparator(String origin) {
        return origin.replace("/", File.separator);
    }

    /**
     * Appends File.separator only when the string does not already end with it.
     */
    private static String formatPath(String origin) {
        return origin.endsWith(File.separator)? origin : origin + File.separator;
    }

    /**
     * Produces one DM per kdpkg of type "dm" referenced by each app of each descriptor.
     * Product-level fields repeat on every DM from the same descriptor. Descriptors without apps
     * and apps with a null resource list are skipped.
     */
    private static List<DM> filterAllDmInfo(Map<String, KdpkgsV2> pathKdpkgsV2Map) {
        List<DM> res = new ArrayList<>();
        String warehouseUrl = getPatchWarehouseUrlWithSeparator();
        String warehousePath = getPatchWarehousePath();
        boolean isWindows = warehouseUrl.startsWith("file://");
        String type = "dm";
        for (Map.Entry<String, KdpkgsV2> entry : pathKdpkgsV2Map.entrySet()) {
            String relativePath = entry.getKey();
            KdpkgsV2 kdpkgsV2 = entry.getValue();
            Product product = kdpkgsV2.getProduct();
            String productNum = product.getName();
            String productName = product.getNameCN();
            String productVer = product.getVersion();
            boolean productForce = product.isForce();
            String language = PatchXmlUtil.getLanguage(product);
            Set<Kdpkg> kdpkgSet = kdpkgsV2.getKdpkg();

            String releaseTime = releaseTimeWrapper.getReleaseTime(kdpkgsV2);
            String displayName = displayNameWrapper.getDisplayName(kdpkgsV2);
            String stdDisplayName = stdDisplayNameWrapper.getStdDisplayName(kdpkgsV2);
            String starryDisplayName = starryDisplayNameWrapper.getStarryDisplayName(kdpkgsV2);
            String isv = kdpkgsV2.getIsv();

            String formatVer = kdpkgsV2.getFormat().getVer();
            String regionType = SepKdpkgsUtils.getRegionType(kdpkgsV2);
            Set<App> apps = kdpkgsV2.getProduct().getField().getApps();
            if (CollectionUtils.isEmpty(apps)) {
                continue;
            }
            for (App app : apps) {
                String appVersion = app.getVersion();
                String appIds = app.getAppIds();
                String appName = app.getName();
                String appForce = app.getForce();
                String resource = app.getResource();
                if (resource == null) {
                	continue;
                }
                for (String Id : resource.split(",")) {
                    Kdpkg kdpkg = getKdpkg(kdpkgSet, Id, type);
                    if (kdpkg != null) {
                        String secret = PatchXmlUtil.getSecret(kdpkg);
                        String kdpkgName = kdpkg.getName();
                        String sourcePath = kdpkg.getSourcePath();
                        // dmUrl is built from the warehouse URL for download, while dmPath points
                        // into the local warehouse directory with forward slashes turned into the
                        // platform separator.
                        String dmUrl = warehouseUrl + CommonUtils.getCorrectPath(relativePath + sourcePath + File.separator + kdpkgName, isWindows);
                        String dmPath = SepKdpkgsUtils.formatSeparator(warehousePath + relativePath + sourcePath + File.separator + kdpkgName);
                        // isForce is true only when the product is forced and the app's force
                        // string parses as true (case-insensitive); for example, product true with
                        // app "TRUE" gives true, but app null gives false.
                        DM dm = DM.create()
                                .isv(isv)
                                .displayName(displayName)
                                .releaseTime(releaseTime)
                                .stdDisplayName(stdDisplayName)
                                .formatVer(formatVer)
                                .regionType(regionType)
                                .starryDisplayName(starryDisplayName)

                                .productNumber(productNum)
                                .productName(productName)
                                .productVersion(productVer)
                                .ver(appVersion)
                                .appIds(appIds)
                                .appName(appName)
                                .isForce(productForce && Boolean.parseBoolean(appForce))

                                .secret(secret)
                                .dmUrl(dmUrl)
                                .dmPath(dmPath)
                                .name(kdpkgName)
                                .language(language)
                                .build();
                        res.add(dm);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Throws KDException with code 631 only when jars, DMs and static resources are all null or
     * empty; any one non-empty input lets the upgrade proceed.
     */
    public static void isIncludeNeedUpgradeInfo(List<kd.bos.mc.mode.Jar> jarZips, Map<String, Object> dmZips, Map<String, Object> staticRs) {
        if (CollectionUtils.isEmpty(jarZips) && MapUtils.isEmpty(dmZips) && MapUtils.isEmpty(staticRs)) {
            throw new KDException(new ErrorCode(String.valueOf(631), ResManager.loadKDString("触发升级失败：未在已选择的补丁中解析到需要升级的内容，请上传最新的补丁后再尝试升级。", "SepKdpkgsUtils_0", "bos-mc-upgrade")));
        }
    }

    /**
     * Returns the empty string when the descriptor has no region element, so callers can compare
     * without a null check.
     */
    public static String getRegionType (KdpkgsV2 kdpkgsV2) {
        Region region = kdpkgsV2.getRegion();
        if (Objects.isNull(region)) return "";
        return region.getType();
    }
    /**
     * Stops at the first bad descriptor: a missing format raises code 901, and an empty or
     * unsupported version raises code 902.
     */
    public static void supportSepVersionCheck(List<KdpkgsV2> kdpkgsV2s) {
        for (KdpkgsV2 kdpkgsV2 : kdpkgsV2s) {
            Format format = kdpkgsV2.getFormat();
            if (format == null) {
                ErrorCode errorCode = new ErrorCode(String.valueOf(901), "illegal patch profile.");
                throw new KDException(errorCode);
            }
            String ver = format.getVer();
            if (StringUtils.isEmpty(ver)) {
                ErrorCode errorCode = new ErrorCode(String.valueOf(902), "illegal patch profile.");
                throw new KDException(errorCode);
            }
            if (!SUPPORT_SEP_FORMAT_VER_LIST.contains(ver)) {
                ErrorCode errorCode = new ErrorCode(String.valueOf(902), "illegal patch profile.");
                throw new KDException(errorCode);
            }
        }
    }

    /**
     * Compares the region type to the OEM enum name ignoring case; a descriptor without a region
     * yields "" and therefore false.
     */
    public static boolean isOEMSepPatch(KdpkgsV2 kdpkgsV2) {
        return EnvRegion.OEM.name().equalsIgnoreCase(SepKdpkgsUtils.getRegionType(kdpkgsV2));
    }

    /**
     * Merges the comma-separated app ids of all apps into a set that removes duplicates and sorts
     * them as strings; apps "b,a" and "a,c" give "a,b,c", and no apps gives "".
     */
    @Deprecated
    public static String getAppIds(KdpkgsV2 kdpkgsV2) {
        Set<App> apps = kdpkgsV2.getProduct().getField().getApps();
        if (apps == null || apps.isEmpty()) {
            return "";
        }
        Set<String> appIdSet = new TreeSet<>();
        for (App app : apps) {
            String appIds = app.getAppIds();
            if (StringUtils.isNotEmpty(appIds)) {
                appIdSet.addAll(Arrays.asList(appIds.split(",")));
            }
        }
        return String.join(",", appIdSet);
    }
}
